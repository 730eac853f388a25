/*
 * Serves JSON requests over HTTP: the body is resolved into a request, run through the container's
 * service executor, and written back as a JSON response. init takes the ApplicationContainer from
 * the servlet context attribute "framework-instance" and creates the request and response
 * resolvers, the optional interceptor and the request trace by class name through the thread
 * context class loader. service stamps the resolved request, calls the interceptor around
 * execution, and turns any failure into an error response; its finally block writes that response.
 * With image logging on, the request and response bytes are copied into buffers and handed to the
 * request trace.
 */
package bxm.service.endpoint.http;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.JsonMessageResolver;
import bxm.request.RequestInterceptor;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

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

public class JsonDataHttpServiceEndpoint extends HttpServlet {
	
	private static final long serialVersionUID = 7779227680619593019L;
	private Logger logger = LoggerFactory.getLogger(JsonDataHttpServiceEndpoint.class);
	
	private ApplicationContainer container;
	private Class<?> headerClass;
	private Class<?> requestResolverClass;
	private Class<?> responseResolverClass;
	private Class<?> requestInterceptorClass;
	private Class<?> requestTraceClass;
	private RequestResolver requestResolver;
	private ResponseResolver responseResolver;
	private RequestInterceptor requestInterceptor;
	private RequestTrace requestTrace;
	private ObjectMapper containerMapper;

	@Override
	public void init() throws ServletException {
		super.init();
		// If the attribute is missing, the first container call throws inside the try, and the
		// null check below logs the failure a second time. Failures are only logged and init never
		// throws, so every field after the failing step stays null.
		container = (ApplicationContainer)getServletContext().getAttribute("framework-instance");
		
		try {
			headerClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName());
			
			requestResolverClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestResolverClassName());
			requestResolver = (RequestResolver)requestResolverClass.newInstance();
			
			responseResolverClass = Thread.currentThread().getContextClassLoader().loadClass(container.getResponseResolverClassName());
			responseResolver = (ResponseResolver)responseResolverClass.newInstance();
			responseResolver.setHeaderFieldProperties(container.getHeaderFieldProperties());
			
			// The interceptor is optional; when it is null, the pre, post and after-completion
			// hooks are all skipped.
			if(StringUtils.hasText(container.getRequestInterceptorClassName())) {
				requestInterceptorClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestInterceptorClassName());
				requestInterceptor = (RequestInterceptor)requestInterceptorClass.newInstance();
			}
			
			requestTraceClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestTraceClassName());
			requestTrace = (RequestTrace)requestTraceClass.newInstance();
 			
 			containerMapper = new ObjectMapper();
			containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		} catch (Throwable e) {
			getServletContext().log("framework instance preparation is failed.", e);
			logger.warn("framework instance preparation is failed.", e);
		}
		
		if(container == null) {
			getServletContext().log("framework instance preparation is failed.");
			logger.warn("framework instance preparation is failed.");
		}
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.getSession(true);
		long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		Object result = null;
		boolean skipResponse = false;
		Throwable error = null;
		// The buffer exists only with image logging on, and every later use sits behind the same
		// isImageLogging check.
		final ByteArrayOutputStream rimageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
		
		try {
		   	final InputStream rawStream = request.getInputStream();
		   	// with image logging on, every byte read is also copied into rimageBuffer
		   	InputStream targetStream = !container.isImageLogging() ? rawStream : new InputStream() {
				// Only the single-byte read is overridden, so the bulk reads inherited from
				// InputStream go through it one byte at a time.
				@Override
				public int read() throws IOException {
					int c;
					if((c = rawStream.read()) > -1)
						rimageBuffer.write(c);
					return c;
				}
			};
			
			// The configured request resolver must also implement JsonMessageResolver; otherwise
			// the cast fails and is answered as a platform error.
			resolvedRequest = ((JsonMessageResolver)requestResolver).resolveJsonRequest(headerClass, targetStream, container, request.getRemoteAddr());
			
			logger.debug("current request trace {}/{}/{}/{}/{}", new Object[]{request.getRemoteAddr(), resolvedRequest.header.getUuid(), resolvedRequest.header.getApplication(), resolvedRequest.header.getService(), resolvedRequest.header.getOperation()});
			
			// A locale sent in the message header wins, and the servlet request's locale is used
			// only when the header has none.
			if(resolvedRequest.header.getLocale() == null)
				resolvedRequest.header.setLocale(request.getLocale());
			resolvedRequest.nodeName      = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName   = container.getContextName();
			resolvedRequest.requestTime   = now;
			
			// The buffer holds only the bytes the resolver has consumed so far. If the trace
			// returns false, the request is rejected before the interceptor or the service runs.
			if(container.isImageLogging() && requestTrace != null && !requestTrace.traceRequestMessage(container.getDataSoruce(), resolvedRequest, rimageBuffer.toByteArray()))
				throw new CannotCreateImageLoggingException("Invalid request");
			
			if(requestInterceptor != null)
				requestInterceptor.preProcess(resolvedRequest);
			
			// If execute throws, result stays null, so the error response carries no result.
			result = ServiceExecutor.execute(container, resolvedRequest);
			
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result, EndpointResult.RETURN_OK, resolvedRequest.messageType);

			if(requestInterceptor != null)
				requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
		} catch(Throwable th) {
			logger.error("service for request [{}] is failed.", request, th);
			error = th;
			// The header is taken from the resolved request, then from a new instance of the
			// configured header class, then from DefaultSystemHeader. Each step is tried only when
			// the one before yields null.
			ContextHeader header = resolvedRequest != null && resolvedRequest.header != null ? resolvedRequest.header : null;
			
			try { if(header == null) header = (ContextHeader)headerClass.newInstance(); } catch(Throwable de) {}
			if(header == null) header = new DefaultSystemHeader();
			
			// Unchecked throwables count as platform errors and checked ones as service errors.
			// For example, a NullPointerException gives RETURN_PLATFORM_ERROR, while an
			// IOException from reading the body gives RETURN_SERVICE_ERROR.
			if(th instanceof RuntimeException || th instanceof Error)
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_PLATFORM_ERROR, th, RequestTrace.MessageType.CHAR);
			else
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_SERVICE_ERROR, th, RequestTrace.MessageType.CHAR);
	
			resolvedResponse.nodeName      = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName   = container.getContextName();
			
			// The finally block still runs, and skipResponse makes it close the output and rethrow
			// ThreadDeath without writing a body.
			if(th instanceof ThreadDeath) {
				skipResponse = true;
				throw (ThreadDeath)th;
			}
		} finally {
			long elapsedTime = System.currentTimeMillis() - now;
			// The elapsed time covers resolving, tracing, execution and the interceptor hooks, but
			// not the writing of the response below.
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}].", request, elapsedTime);
			
			final ByteArrayOutputStream simageBuffer = container.isImageLogging() ? new ByteArrayOutputStream() : null;
			final OutputStream rawStream = response.getOutputStream();
			// With image logging on, each byte goes to the client and is also copied into
			// simageBuffer for the response trace.
			OutputStream targetStream = !container.isImageLogging() ? rawStream : new  OutputStream() {
				
				@Override
				public void write(int b) throws IOException {
					rawStream.write(b);
					simageBuffer.write(b);
				}
			};
			
			if(skipResponse) {
				try { targetStream.close(); } catch(Exception e) { }
				throw (ThreadDeath)error;
			}
			
			try {
				((JsonMessageResolver)responseResolver).resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream);
				
				// No response trace is recorded when the error came from a rejected request trace.
				if(container.isImageLogging() && requestTrace != null && (error == null || !(error instanceof CannotCreateImageLoggingException)))
					requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, simageBuffer.toByteArray());

				// afterCompletion gets the original error, or null on success, and is reached only
				// if writing and tracing both succeed.
				if(requestInterceptor != null)
					requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
			} catch (Exception e) {
				// The fallback sends a fresh platform-error response with a new header and no
				// result to the same stream. A second failure is only logged.
				logger.error("build service response stream failed.", e);
				ContextHeader header = null;
				try { header = (ContextHeader)headerClass.newInstance(); } catch(Throwable de) {}
				if(header == null) header = new DefaultSystemHeader();
				
				resolvedResponse = new ResolvedResponse(header, null, EndpointResult.RETURN_PLATFORM_ERROR, RequestTrace.MessageType.CHAR);
				
				try {
					((JsonMessageResolver)responseResolver).resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream);
					if(container.isImageLogging() && requestTrace != null)
						requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, simageBuffer.toByteArray());
				} catch (Exception ne) {
					logger.error("build service response stream failed.", ne);
				}
			}
		}
	}
}
