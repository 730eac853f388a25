/*
 * A servlet that reads a fixed-length request body over HTTP, turns it into a request, runs the
 * service and writes a fixed-length response. init reads the container from the servlet context
 * attribute "framework-instance", loads the header, resolver, interceptor and trace classes it
 * names and creates one instance of each, and service then reuses these instances for every
 * request. When the container has image logging on, the raw request and response bytes are copied
 * into buffers as they pass and handed to the trace object. A failure while serving becomes an
 * error response. A failure while writing the response leads to one more attempt with a
 * platform-error response.
 */
package bxm.service.endpoint.http;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedLengthDataHttpServiceEndpoint extends HttpServlet {
	private static final long serialVersionUID = -5522248917920969022L;
	private Logger logger = LoggerFactory.getLogger(FixedLengthDataHttpServiceEndpoint.class);
	private ApplicationContainer container;
	/**
	 * Set once in init and shared by every call to service; a field stays null if init failed
	 * before reaching it.
	 */
	private Class<?> headerClass;
	private Class<?> requestResolverClass;
	private Class<?> responseResolverClass;
	private Class<?> requestInterceptorClass;
	private Class<?> requestTraceClass;
	private RequestResolver requestResolver;
	private ResponseResolver responseResolver;
	private RequestInterceptor requestInterceptor;
	private RequestTrace requestTrace;
	//encoding use init-param config, default use "UTF-8".
	private String encoding = "UTF-8";


	@Override
	public void init() throws ServletException {
		super.init();
		container = (ApplicationContainer)this.getServletContext().getAttribute("framework-instance");
		// Only a non-blank init-param replaces the UTF-8 default; a missing or whitespace-only
		// value keeps it.
		String encodingParam = this.getServletConfig().getInitParameter("encoding");
		logger.debug("endoing param = [{}]",encodingParam);
		if(StringUtils.hasText(encodingParam)){
			this.encoding = encodingParam;
		}
		try{
			headerClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName());
			requestResolverClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestResolverClassName());
			requestResolver = (RequestResolver)requestResolverClass.newInstance();
			responseResolverClass = Thread.currentThread().getContextClassLoader().loadClass(container.getResponseResolverClassName());
			responseResolver = (ResponseResolver)responseResolverClass.newInstance();
			// The response resolver gets the header field properties here, before any request can
			// reach resolveFldResponse.
			responseResolver.setHeaderFieldProperties(container.getHeaderFieldProperties());
			// The interceptor is optional: with no class name configured, requestInterceptor stays
			// null and service skips all three of its hooks.
			if(StringUtils.hasText(container.getRequestInterceptorClassName())){
				requestInterceptorClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestInterceptorClassName());
				requestInterceptor = (RequestInterceptor)requestInterceptorClass.newInstance();
			}
			requestTraceClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestTraceClassName());
			requestTrace = (RequestTrace)requestTraceClass.newInstance();

		}catch(Throwable th){
			// Any loading or instantiation failure is only logged, so init completes and the
			// servlet is still put into service.
			this.getServletContext().log("framework instance preparation is failed.", th);
			logger.warn("framework instance preparation is failed.");
		}
	}


	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// One timestamp serves both as the request's requestTime and as the base for elapsedTime
		// in the finally block.
		long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		Object result = null;
		boolean skipResponse = false;
		Throwable error = null;
		// The buffer exists only when image logging is on, and every use below is guarded by the
		// same isImageLogging check.
		final ByteArrayOutputStream rimageBuffer = container.isImageLogging() 
		? new ByteArrayOutputStream() : null;

		try{
			final InputStream rawStream = request.getInputStream();
			// Only read() is overridden, so bulk reads fall back to InputStream's byte-by-byte
			// default, and each byte read is copied into rimageBuffer. End of stream (-1) is not
			// copied.
			final InputStream targetStream = !container.isImageLogging()?rawStream:new InputStream(){

				@Override
				public int read() throws IOException {
					int c = rawStream.read();
					if(c>-1){
						rimageBuffer.write(c);
					}
					return c;
				}

			};
			logger.debug("using init-param config encoding [{}].",this.encoding);
			resolvedRequest = requestResolver.resolveFldRequest(headerClass, targetStream, this.encoding,container,request.getRemoteAddr());
			// The HTTP request's locale is used only when the resolver left the header locale
			// unset.
			if(resolvedRequest.header.getLocale()==null){
				resolvedRequest.header.setLocale(request.getLocale());
			}
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();
			resolvedRequest.requestTime = now;


			if(container.isImageLogging() && requestTrace !=null ){
				// CHAR messages go to traceRequestMessage and BIN or FLD messages to
				// traceLargeRequestMessage. A false result aborts the request before the
				// interceptor or the service runs.
				if(MessageType.CHAR==resolvedRequest.messageType
						&&!requestTrace.traceRequestMessage(container.getDataSoruce(), resolvedRequest, rimageBuffer.toByteArray())){
					throw new CannotCreateImageLoggingException("Invalid request");
				}else if((MessageType.BIN==resolvedRequest.messageType||MessageType.FLD==resolvedRequest.messageType)
						&&!requestTrace.traceLargeRequestMessage(container.getDataSoruce(), resolvedRequest, rimageBuffer.toByteArray())){
					throw new CannotCreateImageLoggingException("Invalid request");
				}
			}

			if(this.requestInterceptor !=null){
				this.requestInterceptor.preProcess(resolvedRequest);
			}

			// postProcess runs only when the service returns normally; afterCompletion in the
			// finally block runs in both the success and error cases.
			result = ServiceExecutor.execute(container, resolvedRequest);
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result,
					EndpointResult.RETURN_OK,resolvedRequest.messageType);
			if(this.requestInterceptor !=null){
				this.requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
			}
		}catch(Throwable th){
			logger.error("service for request [{}] is failed.", request,th);
			error = th;
			// The header falls back in order: the resolved header, then a fresh headerClass
			// instance, then DefaultSystemHeader. The error response therefore has a header even
			// when resolution failed early or headerClass was never loaded.
			ContextHeader header = (resolvedRequest != null && resolvedRequest.header != null) ?resolvedRequest.header:null;
			try {
				if(header == null){
					header = (ContextHeader)headerClass.newInstance();
				}
			} catch (Throwable e1) {

			}
			//declare a default sys value header,because of header possiblly be null at least.
			if(header == null){
				header = new DefaultSystemHeader();
			}
			// Unchecked throwables map to RETURN_PLATFORM_ERROR and checked ones to
			// RETURN_SERVICE_ERROR. The message type defaults to FLD when the request was never
			// resolved.
			if(th instanceof RuntimeException || th instanceof Error){
				resolvedResponse = new ResolvedResponse(header,
						result,EndpointResult.RETURN_PLATFORM_ERROR, th,resolvedRequest!=null?resolvedRequest.messageType:MessageType.FLD);
			}else{
				resolvedResponse = new ResolvedResponse(header, 
						result,EndpointResult.RETURN_SERVICE_ERROR, th,resolvedRequest!=null?resolvedRequest.messageType:MessageType.FLD);
			}
			resolvedResponse.nodeName = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName = container.getContextName();
			// For ThreadDeath the finally block only closes the output stream and throws it again
			// without writing a response body.
			if(th instanceof ThreadDeath){
				skipResponse =true;
				// can not caught ThreadDeath exception.
				throw (ThreadDeath)th;
			}
		}finally{
			// This block writes the response after success and after a caught failure alike;
			// resolvedResponse has been set on both of those paths.
			long elapsedTime = System.currentTimeMillis() - now;
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}]", request,elapsedTime);

			final ByteArrayOutputStream simageBuffer = container.isImageLogging() 
			? new ByteArrayOutputStream() : null; 
			final OutputStream rawStream = response.getOutputStream();
			// As with the request, only write(int) is overridden, so every byte written reaches
			// both the servlet stream and simageBuffer.
			final OutputStream targetStream = !container.isImageLogging()?rawStream:new OutputStream(){

				@Override
				public void write(int b) throws IOException {
					rawStream.write(b);
					simageBuffer.write(b);
				}

			};
			if(skipResponse){
				try{
					targetStream.close();
				}catch(Exception e){}
				throw (ThreadDeath)error;
			}
			try {
				responseResolver.resolveFldResponse(resolvedRequest, resolvedResponse, targetStream,this.encoding);
				// When request tracing refused the message (CannotCreateImageLoggingException),
				// the response is not traced either.
				if(container.isImageLogging() && requestTrace !=null
						&&(error ==null|| !(error instanceof CannotCreateImageLoggingException ))){
					if(MessageType.CHAR==resolvedResponse.messageType){
						requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest,resolvedResponse,simageBuffer.toByteArray());
					}else if((MessageType.BIN==resolvedResponse.messageType||MessageType.FLD==resolvedResponse.messageType)){
						requestTrace.traceLargeResponseMessage(container.getDataSoruce(), resolvedRequest,resolvedResponse,simageBuffer.toByteArray());
					}
				}
				// error is null on success, so afterCompletion can tell a normal completion from a
				// failed one.
				if(this.requestInterceptor !=null){
					this.requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
				}
			} catch (Exception e) {
				logger.error("build service response stream failed.", e);
				ContextHeader h = null;
				try {
					h = (ContextHeader)headerClass.newInstance();
				} catch (Throwable e1) {

				}
				if(h == null){
					h = new DefaultSystemHeader();
				}
				resolvedResponse = new ResolvedResponse(h, null,
						EndpointResult.RETURN_PLATFORM_ERROR,e,resolvedRequest!=null?resolvedRequest.messageType:MessageType.FLD);

				try{
					// If this second attempt also fails, the failure is only logged and
					// afterCompletion is not called again.
					responseResolver.resolveFldResponse(resolvedRequest, resolvedResponse, targetStream, this.encoding);
					if(container.isImageLogging() && requestTrace !=null){
						if(MessageType.CHAR==resolvedResponse.messageType){
							requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest,resolvedResponse,simageBuffer.toByteArray());
						}else if((MessageType.BIN==resolvedResponse.messageType||MessageType.FLD==resolvedResponse.messageType)){
							requestTrace.traceLargeResponseMessage(container.getDataSoruce(), resolvedRequest,resolvedResponse,simageBuffer.toByteArray());
						}
					}
				}catch(Exception ne){
					logger.error("build service response stream failed.", ne);
				}
			}

		}

	}

}
