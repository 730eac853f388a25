/*
 * Holds everything needed to write one answer: the header, the response data, the endpoint result
 * and the message type. It also carries elapsed time and node, container and context names, which
 * callers assign directly. Every constructor passes on to the six-argument one. That constructor
 * resolves the failure's messages onto the header when a failure is given, then writes the
 * endpoint result's ordinal into the header as the return code.
 */
package bxm.request;

import bxm.request.RequestTrace.MessageType;

/**
 * The answer to a request. Built with a failure, it has the exception resolver put the failure's
 * messages on the header, unless the header says that is done.
 */
public class ResolvedResponse {
	public ContextHeader header;
	public Object responseData;
	public EndpointResult endpointResult;
	public MessageType messageType;
	public long elapsedTime;

	public String nodeName;
	public String containerName;
	public String contextName;

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult endpointResult, MessageType messageType) {
		this(header, responseData, endpointResult, null, messageType, null);
	}

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult endpointResult, Throwable th, MessageType messageType) {
		this(header, responseData, endpointResult, th, messageType, null);
	}

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult endpointResult, MessageType messageType, ExceptionResolver exceptionResolver) {
		this(header, responseData, endpointResult, null, messageType, exceptionResolver);
	}

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult endpointResult, Throwable th, MessageType messageType, ExceptionResolver exceptionResolver) {
		this.header = header;
		this.responseData = responseData;
		this.endpointResult = endpointResult;
		this.messageType = messageType;
		// The header is read even when th is null, so it must never be null. The processed flag
		// stops messages that are already on the header from being resolved a second time.
		if(th != null && !header.isErrorMessageProcessed()) {
			(exceptionResolver != null ? exceptionResolver : new GenericExceptionResolver()).resolveExceptionMessages(header, th);
		}
		// The return code is the enum position, so reordering EndpointResult's constants changes
		// the codes clients receive; the tests expect "0" on success.
		header.setReturnCode(String.valueOf(endpointResult.ordinal()));
	}
}
