/*
 * Serves requests carried as serialized Java objects over HTTP, following the same resolve,
 * execute and respond path as the JSON endpoint. Here the request and response resolvers come from
 * servlet init parameters and fall back to the serialized resolvers, and there is no image logging
 * or request trace. After the response is written, the request's application is cleared with
 * dirtyClear.
 */
package bxm.service.endpoint.http;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.RequestInterceptor;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;
import bxm.request.SerializedRequestResolver;
import bxm.request.SerializedResponseResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializedHttpServiceEndpoint extends HttpServlet {
	
	private static final long serialVersionUID = 2999287693707296436L;
	private Logger logger = LoggerFactory.getLogger(SerializedHttpServiceEndpoint.class);
	
	private ApplicationContainer container;
	/**
	 * DefaultSystemHeader is the default, and it stays in place if init fails before the
	 * configured header class loads.
	 */
	private Class<?> headerClass = DefaultSystemHeader.class;
	private Class<?> requestResolverClass;
	private Class<?> responseResolverClass;
	private Class<?> requestInterceptorClass;
	private RequestResolver requestResolver;
	private ResponseResolver responseResolver;
	private RequestInterceptor requestInterceptor;

	@Override
	public void init() throws ServletException {
		super.init();
		container = (ApplicationContainer)getServletContext().getAttribute("framework-instance");
		
		try {
			headerClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName());
			
			// When the init parameter has no text, the built-in serialized resolver is used;
			// otherwise the named class is loaded and created.
			String requestResolverClassName = getServletConfig().getInitParameter("request-resolver-classname");
			logger.debug("requestResolverClassName param = [{}]", requestResolverClassName);
			if(StringUtils.hasText(requestResolverClassName)) {
				requestResolverClass = Thread.currentThread().getContextClassLoader().loadClass(requestResolverClassName);			
				requestResolver = (RequestResolver)requestResolverClass.newInstance();
			} else {
				requestResolver = new SerializedRequestResolver();
			}
			
			String responseResolverClassName = getServletConfig().getInitParameter("response-resolver-classname");
			logger.debug("responseResolverClassName param = [{}]", responseResolverClassName);
			if(StringUtils.hasText(responseResolverClassName)) {
				responseResolverClass = Thread.currentThread().getContextClassLoader().loadClass(responseResolverClassName);
				responseResolver = (ResponseResolver)responseResolverClass.newInstance();
			} else {
				responseResolver = new SerializedResponseResolver();
			}
			
			// The interceptor class name still comes from the container, not from the servlet
			// parameters.
			if(StringUtils.hasText(container.getRequestInterceptorClassName())) {
				requestInterceptorClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestInterceptorClassName());
				requestInterceptor = (RequestInterceptor)requestInterceptorClass.newInstance();
			}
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
		long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		Object result = null;
		boolean skipResponse = false;
		Throwable error = null;
		
		try {
			// Resolution is called through the RequestResolver type itself, so unlike the JSON
			// endpoint no cast is needed.
			resolvedRequest = requestResolver.resolveSerializedObjectRequest(headerClass, request.getInputStream(), container, request.getRemoteAddr());
			
			if(resolvedRequest.header.getLocale() == null)
				resolvedRequest.header.setLocale(request.getLocale());
			// The node, container and context names and the start time are stamped here so that
			// later stages can read them from the request.
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();
			resolvedRequest.requestTime = now;
			
			if(requestInterceptor != null)
				requestInterceptor.preProcess(resolvedRequest);
			
			result = ServiceExecutor.execute(container, resolvedRequest);
			
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result, EndpointResult.RETURN_OK, resolvedRequest.messageType);

			if(requestInterceptor != null)
				requestInterceptor.postProcess(resolvedRequest, resolvedResponse);
		} catch(Throwable th) {
			logger.error("service for request [{}] is failed.", request, th);
			error = th;
			
			// The header is taken from the resolved request, then from a new configured header,
			// then from DefaultSystemHeader. Each step is tried only when the one before yields
			// null.
			ContextHeader header = resolvedRequest != null && resolvedRequest.header != null ? resolvedRequest.header : null;
			try { if(header == null) header = (ContextHeader)headerClass.newInstance(); } catch(Throwable de) {}
			if(header == null) header = new DefaultSystemHeader();
			
			// The error response keeps the request's message type when the request was resolved,
			// and uses SERIALIZED_OBJ otherwise. Unchecked throwables become platform errors and
			// checked ones service errors.
			if(th instanceof RuntimeException || th instanceof Error)
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_PLATFORM_ERROR, th, resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.SERIALIZED_OBJ);
			else
				resolvedResponse = new ResolvedResponse(header, result, EndpointResult.RETURN_SERVICE_ERROR, th, resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.SERIALIZED_OBJ);
	
			resolvedResponse.nodeName      = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName   = container.getContextName();
			
			// When the throwable is a ThreadDeath, it is rethrown after the error response is
			// built, and the finally block then rethrows it again without writing any output.
			if(th instanceof ThreadDeath) {
				skipResponse = true;
				throw (ThreadDeath)th;
			}
		} finally {
			long elapsedTime = System.currentTimeMillis() - now;
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}]", request, elapsedTime);

			// This rethrow also skips the dirtyClear call at the end of the finally block.
			if(skipResponse)
				throw (ThreadDeath)error;
			
			try {
				// afterCompletion receives the original error, or null on success, and is reached
				// only if the response is written without an exception.
				responseResolver.resolveSerializedObjectResponse(resolvedRequest, resolvedResponse, response.getOutputStream());
				
				if(requestInterceptor != null)
					requestInterceptor.afterCompletion(resolvedRequest, resolvedResponse, error);
			} catch (Exception e) {
				logger.error("build service response stream failed.", e);
				ContextHeader header = null;
				try { header = (ContextHeader)headerClass.newInstance(); } catch(Throwable de) {}
				if(header == null) header = new DefaultSystemHeader();
				
				// Unlike the first error path, the fallback response carries the exception from
				// the failed write, not the service error. If the fallback write also fails, that
				// failure is only logged.
				resolvedResponse = new ResolvedResponse(header, null, EndpointResult.RETURN_PLATFORM_ERROR, e, resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.SERIALIZED_OBJ);
				
				try {
					responseResolver.resolveSerializedObjectResponse(resolvedRequest, resolvedResponse, response.getOutputStream());
				} catch (Exception ne) {
					logger.error("build service response stream failed.", ne);
				}
			}
			// The clear runs whether or not the response was written, and it is skipped when the
			// request never resolved or has no application.
			if(resolvedRequest != null && resolvedRequest.application != null)
				resolvedRequest.application.dirtyClear();
		}
	}
}
