/*
 * Serves JSON service calls over HTTP: the request body is parsed into a header object and an
 * input object, the named operation is run through ServiceExecutor, and the result or error is
 * written back as a JSON object. init must run first; it takes the ApplicationContainer from the
 * servlet context and loads the header, trace and interceptor classes that service and its two
 * helpers read. service hands the body to resolveJsonRequest, and in its finally block it writes
 * the response through resolveJsonResponse unless a ThreadDeath is being rethrown. When the
 * container has image logging on, both streams are wrapped so that the raw request and response
 * bytes are also copied into buffers that are passed to RequestTrace.
 */
package bxm.service.web.endpoint;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.InvalidRequestMessageException;
import bxm.request.RequestInterceptor;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.service.Service;
import bxm.service.ServiceOperation;
import bxm.service.endpoint.interceptor.IEndpointInterceptor;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebJsonDataHttpServiceEndpoint extends HttpServlet {

	private static final long serialVersionUID = -2137364623254234420L;

	private Logger logger = LoggerFactory.getLogger(WebJsonDataHttpServiceEndpoint.class);
	
	private ApplicationContainer container;
	/**
	 * Class the header is deserialized into; error paths also instantiate it to get an empty
	 * header.
	 */
	private Class<?> headerClass;
	private Class<?> requestInterceptorClass;
	private Class<?> requestTraceClass;
	private RequestInterceptor requestInterceptor;
	private RequestTrace requestTrace;
	/**
	 * Its parser and generator factory reads the request and writes the response, and it
	 * serializes the header; application data uses each application's own mapper.
	 */
	private ObjectMapper containerMapper;
	
	/**
	 * Endpoint-wide hook, loaded from the "endpoint-interceptor" init parameter; it runs before
	 * request parsing and before the response body is written.
	 */
	IEndpointInterceptor interceptor = null;
	public static final String RESPONSE_URL = "response_url";
    
	@Override
	public void init() throws ServletException {
		super.init();
		// If the attribute is missing, the first dereference in the try below throws, the error is
		// logged, and every field set in that block stays null.
		this.container = (ApplicationContainer) getServletContext().getAttribute("framework-instance");
		try {
			this.headerClass = Thread.currentThread().getContextClassLoader().loadClass(this.container.getRequestHeaderClassName());
			// The request interceptor is optional and is created only when a class name with text
			// is configured; the trace class is always loaded.
			if(StringUtils.hasText(this.container.getRequestInterceptorClassName())) {
				this.requestInterceptorClass = Thread.currentThread().getContextClassLoader().loadClass(this.container.getRequestInterceptorClassName());
				this.requestInterceptor = (RequestInterceptor) this.requestInterceptorClass.newInstance();
			}
			this.requestTraceClass = Thread.currentThread().getContextClassLoader().loadClass(this.container.getRequestTraceClassName());
			this.requestTrace = (RequestTrace) this.requestTraceClass.newInstance();
			this.containerMapper = new ObjectMapper();
			this.containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		} catch(Throwable e) {
			getServletContext().log("framework instance preparation is failed.", e);
			logger.warn("framework instance preparation is failed.", e);
		}
		if(this.container == null) {
			getServletContext().log("framework instance preparation is failed.");
			logger.warn("framework instance preparation is failed.");
		}
		// A failure here is logged only at debug level, and interceptor stays null.
		String interceptorClassName = getServletContext().getInitParameter("endpoint-interceptor");
		if(StringUtils.hasText(interceptorClassName)) {
			try {
				Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(interceptorClassName);
				this.interceptor = (IEndpointInterceptor) clazz.newInstance();
			}catch(Exception e) {
				logger.debug("The interceptor class initialization has been failed. {}", e.getMessage());
			}
		}
	}
	
	@Override
	@SuppressWarnings("finally")
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// A session is created if absent, so each request has one to pass to the interceptors and
		// to store in the header.
		HttpSession session = request.getSession(true);
		if(interceptor != null) interceptor.doPreProcess(getServletContext(), request, response, session);
		// An interceptor that answered the request, as the login check does, ends it here.
		if(response.isCommitted()) return;
		
		long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		
		Object result = null;
		
		boolean skipResponse = false;
		Throwable error = null;
		
		final ByteArrayOutputStream requestImageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
		try {
			final InputStream rawStream = request.getInputStream();
			// Only read() is overridden, so bulk reads fall back to InputStream's byte-by-byte
			// default and every byte the parser takes is also copied into requestImageBuffer.
			final InputStream targetStream = !container.isImageLogging() ? rawStream : new InputStream() {
				
				@Override
				public int read() throws IOException {
					int c = rawStream.read();
					if (c > -1) {
						requestImageBuffer.write(c);
					}
					return c;
				}
			};
			resolvedRequest = resolveJsonRequest(targetStream, request.getRemoteAddr(), session);
			logger.debug("resolvedRequest {}", resolvedRequest);
			
			// The header's locale wins; the HTTP request locale is used only when the body gave
			// none.
			if(resolvedRequest.header.getLocale() == null) {
				resolvedRequest.header.setLocale(request.getLocale());
			}
			
			resolvedRequest.nodeName = this.container.getNodeName();
			resolvedRequest.containerName = this.container.getContainerName();
			resolvedRequest.contextName = this.container.getContextName();
			resolvedRequest.requestTime = now;
			
			// The request image is stored before the service runs; if storing fails the call is
			// aborted and answered as an error.
			if(this.container.isImageLogging() && this.requestTrace != null) {
				if(!this.requestTrace.traceLargeRequestMessage(this.container.getDataSoruce(), resolvedRequest, requestImageBuffer.toByteArray())) {
					throw new CannotCreateImageLoggingException("Invalid request");
				}
			}

			if(this.requestInterceptor != null) this.requestInterceptor.preProcess(resolvedRequest);
			
			result = ServiceExecutor.execute(this.container, resolvedRequest);
			// Any value the service returns is wrapped as RETURN_OK, including null.
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result, EndpointResult.RETURN_OK, resolvedRequest.messageType);
			if(this.requestInterceptor != null) this.requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
		}catch(Throwable th) {
			logger.error("service for request [{}] is failed.", request, th);

			error = th;
			// The header is picked in order: the one parsed from the request, a new instance of
			// headerClass, then DefaultSystemHeader if that instantiation failed.
			ContextHeader header = null;
			if(resolvedRequest != null && resolvedRequest.header != null) {
				header = resolvedRequest.header;
			}
			try {
				if(header == null) header = (ContextHeader) headerClass.newInstance();
			}catch(Throwable de) {}
			if(header == null) header = new DefaultSystemHeader();
			
			// Checked exceptions, such as an IOException from reading the body, become
			// RETURN_SERVICE_ERROR; RuntimeException and Error become RETURN_PLATFORM_ERROR.
			if(!(th instanceof RuntimeException) && !(th instanceof Error)) {
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_SERVICE_ERROR, th, RequestTrace.MessageType.CHAR);
			}else {
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_PLATFORM_ERROR, th, RequestTrace.MessageType.CHAR);
			}
			resolvedResponse.nodeName = this.container.getNodeName();
			resolvedResponse.containerName = this.container.getContainerName();
			resolvedResponse.contextName = this.container.getContextName();
			
			// ThreadDeath is rethrown after the error response is built. skipResponse makes the
			// finally block close the output without writing a body and throw it again.
			if(th instanceof ThreadDeath) {
				skipResponse = true;
				throw (ThreadDeath) th;
			}
		}finally {
			// The try and the catch both set resolvedResponse before this block runs, so the
			// elapsed time always has a response to go on.
			long elapsedTime = (System.currentTimeMillis() - now);
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}].", request, elapsedTime);

			final ByteArrayOutputStream responseImageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
			final OutputStream rawStream = response.getOutputStream();
			
			// Only write(int) is overridden, so every byte sent to the client is copied one at a
			// time into responseImageBuffer.
			final OutputStream targetStream = !container.isImageLogging() ? rawStream : new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					rawStream.write(b);
					responseImageBuffer.write(b);
				}
			};
			
			if(skipResponse) {
				try{targetStream.close();}catch(Exception e) {}
				throw (ThreadDeath) error;
			}
			
			try {
				// Order matters: the endpoint post-process runs before the body is written, the
				// response image is traced after it, and afterCompletion receives the error from
				// the service phase, or null.
				if(interceptor != null) {
					logger.debug("do interceptor's post process");
					interceptor.doPostProcess(getServletContext(), request, response, session);
				}
				resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream, session);
				if(container.isImageLogging() && requestTrace != null) {
					requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, responseImageBuffer.toByteArray());
				}
				if(this.requestInterceptor != null) this.requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
			}catch(Exception e){
				logger.error("build service response stream failed.", e);
				ContextHeader header = null;
				try {
					header = (ContextHeader) headerClass.newInstance();
				}catch(Throwable de) {}
				if(header == null) header = new DefaultSystemHeader();
				resolvedResponse = new ResolvedResponse(header, null, EndpointResult.RETURN_PLATFORM_ERROR, RequestTrace.MessageType.CHAR);
				try {
					resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream, session);
					// The response is not traced when the original failure was the request-image
					// trace itself.
					if(container.isImageLogging() && requestTrace != null && (error == null || !(error instanceof CannotCreateImageLoggingException))) {
						requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, responseImageBuffer.toByteArray());
					}
				}catch(Exception ne){
					logger.error("build service response stream failed.", ne);
				}
			}
		}
	}

	/**
	 * Expects a body shaped like {"header":{...},"Data":{...}}: the first nested object is read as
	 * the header, and each later nested object is read as the operation input, so the last one
	 * wins. Tokens that do not start an object, field names included, are skipped.
	 */
	private ResolvedRequest resolveJsonRequest(InputStream inStream, String remoteAddr, HttpSession session) throws Exception {
		ContextHeader cheader = null;
		Application application = null;
		Service service = null;
		ServiceOperation operation = null;
		ClassLoader classLoader = null;
		Class<?> inputTypeClass = null;
		Object reqDataObj = null;
		ObjectMapper dataMapper = null;
		
		JsonParser parser = null;
		try {
			parser = containerMapper.getFactory().createParser(inStream);
			// The body must open with an object whose first token is a field name; an empty object
			// or a top-level array is rejected.
			if(parser.nextToken() != JsonToken.START_OBJECT
					|| parser.nextToken() != JsonToken.FIELD_NAME) {
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}
			boolean headerRead = false;
			while(parser.nextToken() != null) {
				if(parser.getCurrentToken() != JsonToken.START_OBJECT) continue;
				if(!headerRead) {
					try {
						// readValueAs consumes the whole nested object, so the loop resumes at the
						// token after it.
						cheader = (ContextHeader) parser.readValueAs(headerClass);
					}catch(Throwable th) {
						logger.debug(th.getMessage(), th);
						throw new InvalidRequestMessageException(th.getMessage(), th);
					}
					
					// A missing UUID is generated, so each resolved request carries one.
					if(!StringUtils.hasText(cheader.getUuid())) {
						cheader.setUuid(SystemUtils.generateGUID());
					}
					
					cheader.setRemoteAddr(remoteAddr);
					
					logger.debug("request header [{}].", cheader);
					
					// The application, service and operation are looked up from the header, and
					// the input type is loaded with the application's own class loader.
					application = this.container.lookupApplication(cheader.getApplication(), remoteAddr);
					service = application.lookupService(cheader.getService());
					operation = service.lookupOperation(cheader.getOperation());
					
					classLoader = application.getClassLoaderRef().getClassLoader();
					
					inputTypeClass = classLoader.loadClass(operation.getInputTypeName());
					dataMapper = (ObjectMapper) application.getObjectMapper();
					// The application's mapper is created on first use and stored on the
					// application, so later requests reuse it.
					if(dataMapper == null) {
						dataMapper = new ObjectMapper();
						dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
						application.setObjectMapper(dataMapper);
					}
					headerRead = true;
					
					// The session is put into the header's data container as a weak reference
					// under "__HTTP_SESSION__".
					WeakReference<HttpSession> wrSession = new WeakReference<>(session);
					cheader.getDataContainer().put("__HTTP_SESSION__", wrSession);
					continue;
				} 
				
				// The input is deserialized with the application's mapper, not containerMapper.
				parser.setCodec(dataMapper);
				try {
					reqDataObj = parser.readValueAs(inputTypeClass);
				}catch(Throwable th) {
					logger.debug(th.getMessage(), th);
					throw new InvalidRequestMessageException(th.getMessage(), th);
				}
			}
			
			// Both parts are required: a body with only a header, or with no object at all, fails
			// here.
			if(cheader == null || reqDataObj == null) {
				throw new InvalidRequestMessageException("invalid request message. insufficient header or request data");
			}
			return new ResolvedRequest(application, service, operation, cheader, reqDataObj, RequestTrace.MessageType.CHAR);
		}finally {
			if(parser != null) {
				try {parser.close();}catch(IOException e) {}
			}
		}
	}

	/**
	 * Writes {"header":...} and, when a resolved request and response data exist, a second field
	 * named after the data's class; for data of class a.b.Result the field is "Result".
	 */
	private void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, HttpSession session) throws Exception {
		logger.debug("response header [{}].", response.header);
		
		JsonGenerator generator = null;
		try {
			generator = containerMapper.getFactory().createGenerator(outStream, JsonEncoding.UTF8);
			generator.writeStartObject();
			
			//marshal header
			generator.writeObjectField("header", response.header);
			// Error responses for requests that never resolved have no application, so only the
			// header is written.
			if(request != null && request.application != null && response.responseData != null) {
				ObjectMapper dataMapper = (ObjectMapper) request.application.getObjectMapper();
				if(dataMapper == null) {
					dataMapper = new ObjectMapper();
					dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
					request.application.setObjectMapper(dataMapper);
				}
				logger.debug("response data [{}].", response.responseData);
				generator.setCodec(dataMapper);
				generator.writeObjectField(ClassUtils.getShortName(response.responseData.getClass()), response.responseData);
			}
			generator.writeEndObject();
		}finally {
			if(generator != null) {
				// With Jackson's default settings, closing the generator also closes outStream.
				try {generator.close();}catch(Exception e) {}
			}
		}
	}
}
