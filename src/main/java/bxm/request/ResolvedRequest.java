/*
 * Built by the request resolvers through RequestLookup, and fully mutable through its public
 * fields; resolvers assign requestData and messageType after construction. None of the
 * constructors sets nodeName, containerName, contextName or requestTime, so these stay null or 0
 * until they are assigned directly or brought in by copy.
 */
package bxm.request;

import bxm.app.Application;
import bxm.request.RequestTrace.MessageType;
import bxm.service.Service;
import bxm.service.ServiceOperation;

/**
 * A request message read into its application, service, operation, header and data.
 */
public class ResolvedRequest {
	public Application application;
	public Service service;
	public ServiceOperation serviceOperation;
	public ContextHeader header;
	public Object requestData;
	public String linkTrxTypeCd;
	public MessageType messageType;

	/**
	 * Not set by any constructor; these fields are filled by direct assignment or by copy.
	 */
	public String nodeName;
	public String containerName;
	public String contextName;
	public long requestTime;

	public ResolvedRequest(Application application, Service service, ServiceOperation serviceOperation, ContextHeader header, Object requestData, MessageType messageType) {
		// The link fields start as null.
		this(application, service, serviceOperation, header, requestData, null, null, messageType);
	}

	public ResolvedRequest(Application application, Service service, ServiceOperation serviceOperation, ContextHeader header, Object requestData, String linkTrxTypeCd, String linkServiceName, MessageType messageType) {
		this.application = application;
		this.service = service;
		this.serviceOperation = serviceOperation;
		this.header = header;
		this.requestData = requestData;
		this.linkTrxTypeCd = linkTrxTypeCd;
		this.messageType = messageType;
	}

	/**
	 * The form for a request that failed; the encoding, the failure and the resolver are not kept.
	 */
	public ResolvedRequest(Application application, Service service, ServiceOperation serviceOperation, ContextHeader header, Object requestData, String linkTrxTypeCd, String linkServiceName, MessageType messageType, String encoding, Throwable throwable, ExceptionResolver exceptionResolver) {
		this(application, service, serviceOperation, header, requestData, linkTrxTypeCd, linkServiceName, messageType);
	}

	/**
	 * Overwrites every field with the other request's values; the header and requestData objects
	 * are shared rather than duplicated, so a change to either shows through both requests.
	 */
	public void copy(ResolvedRequest other) {
		this.application = other.application;
		this.service = other.service;
		this.serviceOperation = other.serviceOperation;
		this.header = other.header;
		this.requestData = other.requestData;
		this.linkTrxTypeCd = other.linkTrxTypeCd;
		this.messageType = other.messageType;
		this.nodeName = other.nodeName;
		this.containerName = other.containerName;
		this.contextName = other.contextName;
		this.requestTime = other.requestTime;
	}

	@Override
	public String toString() {
		// Null-safe for the looked-up parts, which a failed request may lack; the header prints
		// through its own toString.
		return "ResolvedRequest [application=" + (application != null ? application.getApplicationName() : null) + ", service="
				+ (service != null ? service.getServiceName() : null) + ", operation=" + (serviceOperation != null ? serviceOperation.getOperationName() : null)
				+ ", header=" + header + ", requestData=" + requestData + ", messageType=" + messageType + "]";
	}
}
