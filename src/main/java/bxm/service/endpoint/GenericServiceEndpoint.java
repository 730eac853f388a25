/*
 * Serves one request per doService call: it reads a request message in one of five formats from a
 * stream, runs a service executor on it, and writes the response back in the same format. init
 * must run first. It loads the header class and the resolver, interceptor, trace and
 * exception-resolver objects by name from the container, and every later call shares them. Each
 * call binds an EndpointContext to the thread, resolves the request and runs the optional
 * interceptor hooks around execution. It then turns the result or the thrown error into a
 * ResolvedResponse and writes it in the finally block. When image logging is on, the raw request
 * and response bytes are copied aside and passed to the RequestTrace.
 */
package bxm.service.endpoint;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.EndpointContext;
import bxm.container.EndpointContextImpl;
import bxm.container.EndpointContextTrace;
import bxm.container.GenericServiceExecutor;
import bxm.container.GenericServiceLinkExecutor;
import bxm.request.BinaryMessageResolver;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.EndpointMessageType;
import bxm.request.EndpointResult;
import bxm.request.ExceptionResolver;
import bxm.request.GenericExceptionResolver;
import bxm.request.InvalidRequestMessageException;
import bxm.request.JsonMessageResolver;
import bxm.request.RequestInterceptor;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace;
import bxm.request.RequestTrace.MessageType;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericServiceEndpoint implements ServiceEndpoint {
	private static Logger logger = LoggerFactory.getLogger(GenericServiceEndpoint.class);
	
	private ApplicationContainer container;
	/**
	 * Header type loaded in init; a new instance of it is the fallback header whenever a request
	 * fails before a header is known.
	 */
	private Class<?> headerClass;
	private RequestResolver requestResolver;
	private ResponseResolver responseResolver;
	private RequestInterceptor requestInterceptor;
	private RequestTrace requestTrace;
	private ExceptionResolver exceptionResolver;				// Exception resolver handed to every resolved response
	
	/**
	 * Loads each pluggable component through the thread's context class loader and creates it with
	 * its no-argument constructor. The interceptor is optional and stays null when its class name
	 * has no text. The exception resolver falls back to GenericExceptionResolver. Any failure is
	 * logged and not rethrown, so fields after the failing step stay null.
	 */
	public void init(ApplicationContainer container) {
		this.container = container;
		try {
			headerClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName());
			requestResolver = (RequestResolver) (Thread.currentThread().getContextClassLoader().loadClass(container.getRequestResolverClassName()).newInstance());
			responseResolver = (ResponseResolver) (Thread.currentThread().getContextClassLoader().loadClass(container.getResponseResolverClassName()).newInstance());
			responseResolver.setHeaderFieldProperties(container.getHeaderFieldProperties());
			
			if(StringUtils.hasText(container.getRequestInterceptorClassName())) {
				requestInterceptor = (RequestInterceptor) (Thread.currentThread().getContextClassLoader().loadClass(container.getRequestInterceptorClassName()).newInstance());
			}
			
			requestTrace = (RequestTrace) (Thread.currentThread().getContextClassLoader().loadClass(container.getRequestTraceClassName()).newInstance());
			
			if(StringUtils.hasText(container.getExceptionResolverClassName())) {
				exceptionResolver = (ExceptionResolver) (Thread.currentThread().getContextClassLoader().loadClass(container.getExceptionResolverClassName()).newInstance());
			} else {
				exceptionResolver = new GenericExceptionResolver();
			}
					
		} catch(Throwable e) {
		    logger.error("GenericServiceEndpoint initialization is failed.", e);
		}
	}
	
	/**
	 * Same as the eight-argument form with no pre-read request bytes, so the request is read from
	 * inStream.
	 */
	public void doService(InputStream inStream, OutputStream outStream, EndpointMessageType messageType, String encoding, String remoteAddr, Locale locale, long limit) throws Throwable {
		this.doService(inStream, outStream, messageType, encoding, remoteAddr, locale, limit, null);
	}	
	
	/**
	 * Packs the arguments into a ServiceEndpointParameter; the servlet request and response are
	 * left unset, so the endpoint context gets null for both.
	 */
	public void doService(InputStream inStream, OutputStream outStream, EndpointMessageType messageType, String encoding, String remoteAddr, Locale locale, long limit, byte[] inByteArray) throws Throwable {
		ServiceEndpointParameter sep = new ServiceEndpointParameter();
		sep.setInStream(inStream);
		sep.setOutStream(outStream);
		sep.setMessageType(messageType);
		sep.setEncoding(encoding);
		sep.setRemoteAddr(remoteAddr);
		sep.setLocale(locale);
		sep.setLimit(limit);
		sep.setInByteArray(inByteArray);		
		doService(sep);
	}
	
	/**
	 * Control ends in the outer finally on every path. A normal run or a handled error builds
	 * resolvedResponse, which is written there; skipResponse, set by the interceptor or for a
	 * ThreadDeath, skips writing. Apart from ThreadDeath, errors from resolving or executing are
	 * turned into an error response instead of propagating.
	 */
	public void doService(ServiceEndpointParameter sep) throws Throwable {
		// Context 객체 생성
		EndpointContext ec = new EndpointContextImpl();
		ec.setHttpServletRequest(sep.getHttpServletRequest());
		ec.setHttpServletResponse(sep.getHttpServletResponse());
		// Binds the context to the current thread; it is removed in the finally blocks below.
		EndpointContextTrace.setEndpointContext(ec);
		
		long reqTime = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		// Pre-filled so the catch block always has an object to read a header from;
		// resolveRequestMessage copies its results into this instance.
		ResolvedRequest resolvedRequest = new ResolvedRequest(null, null, null, null, null, null, null, RequestTrace.MessageType.FLD);
		Object result = null;
		boolean skipResponse = false;
		Throwable error = null;
		try {
			// Resolving the received IN message
			resolveRequestMessage(resolvedRequest, sep.getInStream(), sep.getMessageType(), sep.getRemoteAddr(), sep.getEncoding(), sep.getLimit(), sep.getInByteArray());
			// After resolving request
			if(requestInterceptor != null) {
				// A true return means no response is written here; the early return below still
				// passes through the finally block, which then only removes the thread-bound
				// context.
				skipResponse = requestInterceptor.afterResolvingRequest(responseResolver, sep.getOutStream(), sep.getMessageType(), sep.getEncoding(), resolvedRequest);
			}
			
			if(skipResponse) {
				return;
			}
			logger.info("service for request [{}] is started. START OF {}. Thread Name [{}].", new Object[]{resolvedRequest.header.getTransactionCode(), resolvedRequest.header.getTransactionCode(), Thread.currentThread().getName()});
			logger.debug("current request trace {}/{}/{}/{}/{}/{}", new Object[]{sep.getRemoteAddr(), resolvedRequest.header.getUuid(), resolvedRequest.header.getTransactionCode(), resolvedRequest.header.getApplication(), resolvedRequest.header.getService(), resolvedRequest.header.getOperation()});
			
			// Before processing the request, set the client locale into request header to provide it application codes
			if(resolvedRequest.header.getLocale() == null) {
				resolvedRequest.header.setLocale(sep.getLocale());
			}
						
			// Set nodeName, containerName, contextName, requestTime
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();
			// Replaces the time resolveRequestMessage recorded with the start of the whole call,
			// matching the elapsed time computed later.
			resolvedRequest.requestTime = reqTime;
			
			// Pre-process
			if(requestInterceptor != null) {
				requestInterceptor.preProcess(resolvedRequest);
			}
			
			// Execute 'execute dispatch service' or 'execute link service'
			if ("B".equals(resolvedRequest.linkTrxTypeCd) || "I".equals(resolvedRequest.linkTrxTypeCd)) {
				result = GenericServiceExecutor.execute(container, resolvedRequest);
			} else {
				result = GenericServiceLinkExecutor.execute(container, resolvedRequest);
			}
			
			// Create response
			resolvedResponse = newResolvedResponse(resolvedRequest.header, result, resolvedRequest.messageType, exceptionResolver);
			
			// Post-process
			if(requestInterceptor != null && resolvedResponse != null) {
				requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
			}
			
		} catch (Throwable th) {
			logger.error("service for request is failed.", th); 
			error = th;
			// resolveRequestMessage stores a header in resolvedRequest even when it fails, so this
			// is normally set; the exception's own header and then a new headerClass instance are
			// the fallbacks.
			ContextHeader cheader = (resolvedRequest != null && resolvedRequest.header != null) ? resolvedRequest.header : null;
			
			if (cheader == null && th instanceof InvalidRequestMessageException) {
				cheader = ((InvalidRequestMessageException) th).getContextHeader();
			}
			
			// fall back to a default header
			if (cheader == null) { cheader = (ContextHeader) headerClass.newInstance(); }
			
			// Takes the message type from the caller's parameter, so it does not depend on how far
			// request resolution got.
			resolvedResponse = newResolvedResponse(cheader, result, getRequestTraceMessageType(sep.getMessageType()), exceptionResolver, th);
			resolvedResponse.nodeName = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName = container.getContextName();
			
			// ThreadDeath is not answered; setting skipResponse makes the finally block only
			// remove the context and rethrow it.
			if (th instanceof ThreadDeath) {
				skipResponse = true;
				// rethrow exception
				throw ((ThreadDeath) th);
				
			} else {
				// Returning here still runs the finally block, which writes this error response to
				// the output stream.
				return;
			}
		} finally {
			if(skipResponse) {
				// Remove thread-bound endpoint context
				EndpointContextTrace.removeEndpointContext();
				if(error instanceof ThreadDeath) throw error;
				return;
			}
			
			// Elapsed time runs from the start of doService up to just before the response is
			// written; for example reqTime 1000 and a current time of 1250 give 250 ms.
			long elapsedTime = System.currentTimeMillis() - reqTime;
			resolvedResponse.elapsedTime = elapsedTime;
			
			try {
				if(requestInterceptor != null) {
					// Receives the error caught above, or null on success, together with the
					// container's data source.
					requestInterceptor.beforeResolvingResponse(resolvedRequest, resolvedResponse, error, container.getDataSoruce());
				}
				
				// set data into 'Response Header'
				if(requestInterceptor != null) {
					requestInterceptor.setResponseHeaderData(resolvedResponse);
				}
				logger.debug("service for request [{}] is ended. header [{}]", resolvedResponse.header.getTransactionCode(), resolvedResponse.header);				
				resolveResponseMessage(resolvedRequest, resolvedResponse, sep.getOutStream(), sep.getEncoding(), sep.getMessageType());
			} catch(Throwable th) {
				logger.error("build service reponse stream failed.", th);
				// Rethrown only after the inner finally has logged the end, run afterCompletion
				// and removed the context.
				throw th;
			} finally {
				// Every result other than RETURN_OK, whether platform or service error, is logged
				// as an error end.
				if(resolvedResponse.endpointResult == EndpointResult.RETURN_OK) {
					logger.info("service for request [{}] is ended. elapsedTime [{}]. NORMAL END OF {}. Thread Name [{}]", new Object[]{resolvedResponse.header.getTransactionCode(), elapsedTime, resolvedResponse.header.getTransactionCode(), Thread.currentThread().getName()});	
				} else {
					logger.info("service for request [{}] is ended. elapsedTime [{}]. ERROR END OF {}. Thread Name [{}]", new Object[]{resolvedResponse.header.getTransactionCode(), elapsedTime, resolvedResponse.header.getTransactionCode(), Thread.currentThread().getName()});
				}
				
				if(requestInterceptor != null) {
					requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
				}
				
				// Remove thread-bound endpoint context
				EndpointContextTrace.removeEndpointContext();
			}
		}
	}
	
	/**
	 * Parses the request into resolvedRequest by message type. JSON and binary need the request
	 * resolver to also implement JsonMessageResolver or BinaryMessageResolver; otherwise the cast
	 * throws ClassCastException, handled like any parse failure. On failure it still fills
	 * resolvedRequest with a header, the error and the message type before rethrowing.
	 */
	protected void resolveRequestMessage(ResolvedRequest resolvedRequest, InputStream inStream, EndpointMessageType messageType, String remoteAddr, String encoding, long limit, byte[] inByteArray) throws Throwable {
	    @SuppressWarnings("resource")
		ByteArrayOutputStream rimageBuffer = container.isImageLogging() && inByteArray == null ? new ByteArrayOutputStream() : null;
		ResolvedRequest localResolvedRequest = null;
		MessageType resolvedMessageType = MessageType.FLD;
		
		final InputStream rawStream = inStream;
		InputStream targetStream = null;
	
		try {
		    // Only the single-byte read is overridden; InputStream's default bulk reads call it
		    // byte by byte, so every byte the resolver consumes is copied into rimageBuffer, and
		    // bytes it never reads are not.
		    targetStream = (container.isImageLogging() && (inByteArray == null))  ? new InputStream() {
                        @Override
                        public int read() throws IOException {
                            int c  = rawStream.read();
                            if(c > -1) { rimageBuffer.write(c); }
                            return c;
                        }
                    } : rawStream;  
		    
			switch(messageType) {
			case FLD:
				resolvedMessageType = MessageType.FLD;
				localResolvedRequest = requestResolver.resolveFldRequest(headerClass, targetStream, encoding, container, remoteAddr);
				break;
				
			case JSON:
				resolvedMessageType = MessageType.JSON;
				localResolvedRequest = ((JsonMessageResolver) requestResolver).resolveJsonRequest(headerClass, targetStream, container, remoteAddr);
				break;
			case XML:
				resolvedMessageType = MessageType.XML;
				localResolvedRequest = requestResolver.resolveXmlRequest(headerClass, targetStream, encoding, container, remoteAddr);
				break;
			case BINARY:
				resolvedMessageType = MessageType.BIN;
				localResolvedRequest = ((BinaryMessageResolver) requestResolver).resolveBinaryRequest(headerClass, targetStream, container, remoteAddr);
				break;
			case SERIALIZED_OBJ:
				resolvedMessageType = MessageType.SERIALIZED_OBJ;
				localResolvedRequest = requestResolver.resolveSerializedObjectRequest(headerClass, targetStream, container, remoteAddr);			
				break;
			default:
				throw new IllegalAccessException("Unsupported message type");
			}
			
			// Copies into the caller's object instead of replacing it, since doService keeps its
			// own reference.
			resolvedRequest.copy(localResolvedRequest);
		} catch (Throwable th) {
		    logger.error("Resolving request is failed. ", th);
		    ContextHeader cheader = null;
		    if (th instanceof InvalidRequestMessageException) cheader = ((InvalidRequestMessageException) th).getContextHeader();
		    if (cheader == null) {
		    	logger.debug("Request header object is null. Header object is created now with default value.");
		    	cheader = (ContextHeader) headerClass.newInstance();
		    }
		    logger.debug("header isErrorMessageProcessed() [{}]", cheader.isErrorMessageProcessed());
		    
			try {
				// A resolver that also implements ExceptionResolver is attached to the request
				// together with the error; otherwise null is passed.
				if (requestResolver instanceof ExceptionResolver) {
					localResolvedRequest = new ResolvedRequest(null, null, null, cheader, null, null, null, resolvedMessageType, encoding, th, (ExceptionResolver)requestResolver);
				} else {
					localResolvedRequest = new ResolvedRequest(null, null, null, cheader, null, null, null, resolvedMessageType, encoding, th, null);
				}
				
				resolvedRequest.copy(localResolvedRequest);
			} catch(Throwable th2) {
				logger.error("ResolvedRequest creation failed!!", th2);
			}
		    
			// Rethrows the original failure after the header has been stored, so doService's catch
			// can build its error response from it.
			throw th;
		} finally {
		    try{if(targetStream != null) targetStream.close();} catch(Throwable ith){}
		    
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();
			// Provisional value; on the success path doService overwrites requestTime with its own
			// start time.
			resolvedRequest.requestTime = System.currentTimeMillis();
			
			// Runs on success and failure alike, tracing the pre-read array when given, else the
			// bytes copied from the stream.
			if(container.isImageLogging() && requestTrace != null) {
				byte[] imageBuffer = null;
				if(inByteArray != null) {
					imageBuffer = inByteArray;
				} else {
					imageBuffer = rimageBuffer != null ? rimageBuffer.toByteArray() : null;
				}
				
				if(!requestTrace.traceRequestMessage(container.getDataSoruce(), resolvedRequest, imageBuffer)) {
					// Thrown from finally, this replaces any parse exception already in flight.
					throw new CannotCreateImageLoggingException("Invalid Request");
				}
			}
			
		}
	}
	
	public ResolvedResponse newResolvedResponse(ContextHeader cheader, Object result, MessageType resolvedMessageType, ExceptionResolver exResolver) {
		return newResolvedResponse(cheader, result, resolvedMessageType, exResolver, null);
	}
	
	/**
	 * Maps the throwable to a result code: null gives RETURN_OK, a RuntimeException or Error gives
	 * RETURN_PLATFORM_ERROR, and any other throwable gives RETURN_SERVICE_ERROR; for example a
	 * NullPointerException is a platform error and an IOException a service error.
	 */
	public ResolvedResponse newResolvedResponse(ContextHeader cheader, Object result, MessageType resolvedMessageType, ExceptionResolver exResolver, Throwable th) {
		if (th == null)
			return new ResolvedResponse(cheader, result, EndpointResult.RETURN_OK, resolvedMessageType, exResolver);
		
		ResolvedResponse resolvedResponse;
		if(th instanceof RuntimeException || th instanceof Error) {
			resolvedResponse =  new ResolvedResponse(cheader, result, EndpointResult.RETURN_PLATFORM_ERROR, th, resolvedMessageType, exResolver);  
		} else {
			resolvedResponse = new ResolvedResponse(cheader, result, EndpointResult.RETURN_SERVICE_ERROR, th, resolvedMessageType, exResolver);
		}
		
		return resolvedResponse;
	}

	/**
	 * Writes the response in the request's format, with the same JSON and binary interface
	 * requirement as request resolving. With image logging on, each byte goes to the real stream
	 * and to a buffer; OutputStream's default bulk writes call write(int) per byte, so the buffer
	 * holds everything written. A failed write is rethrown, while a failed image trace is only
	 * logged.
	 */
	@SuppressWarnings("resource")
	public void resolveResponseMessage(ResolvedRequest request, ResolvedResponse response, final OutputStream outStream, String encoding, EndpointMessageType messageType) throws Throwable {
		ByteArrayOutputStream imageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
		final OutputStream rawStream = outStream;
		OutputStream targetStream = null;
		
		try {
			targetStream = (container.isImageLogging()) ? new OutputStream() {
				public void write(int b) throws IOException {
					rawStream.write(b);
					imageBuffer.write(b); 
				}
			} : rawStream;
			
			switch(messageType) {
			case FLD:				
				responseResolver.resolveFldResponse(request, response, targetStream, encoding); 
				break;
			case JSON:
				((JsonMessageResolver) responseResolver).resolveJsonResponse(request, response, targetStream);
				break;
			case XML:
				responseResolver.resolveXmlResponse(request, response, targetStream, encoding);
				break;
			case BINARY:
				((BinaryMessageResolver) responseResolver).resolveBinaryResponse(request, response, targetStream);
				break;
			case SERIALIZED_OBJ:
				responseResolver.resolveSerializedObjectResponse(request, response, targetStream);
				break;
			default:
				throw new IllegalAccessException("Unsupported message type");
			}
		} catch (Throwable th) {
		    logger.error("Resolving response is failed. ", th);			
			throw th;		
		} finally {
		    if(targetStream != null) {
		    try {
		        targetStream.close(); } catch(Exception eth) {}
		    }
		    
			if(container.isImageLogging() && requestTrace != null) {
                try {
                    requestTrace.traceResponseMessage(container.getDataSoruce(), request, response, imageBuffer.toByteArray());
                } catch (Throwable th) {
                    logger.warn("Image logging(response) is failed. ", th);
                }
			}
		}
	}	
	
	/**
	 * Mirrors the type mapping in resolveRequestMessage, with BINARY becoming BIN; a constant not
	 * listed keeps the FLD default instead of throwing.
	 */
	private MessageType getRequestTraceMessageType(EndpointMessageType messageType) {
		MessageType resolvedMessageType = MessageType.FLD;
		
		switch(messageType) {
		case FLD:
			resolvedMessageType = MessageType.FLD;
			break;
		case JSON:
			resolvedMessageType = MessageType.JSON;
			break;
		case XML:
			resolvedMessageType = MessageType.XML;
			break;
		case BINARY:
			resolvedMessageType = MessageType.BIN;		
			break;
		case SERIALIZED_OBJ:
			resolvedMessageType = MessageType.SERIALIZED_OBJ;		
			break;
		}
		
		return resolvedMessageType;
	}
	
	
}
