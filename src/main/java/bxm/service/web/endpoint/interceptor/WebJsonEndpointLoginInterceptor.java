/*
 * Requires a logged-in session for JSON endpoints. doPreProcess joins servlet path and path info,
 * and for any path not ending in "/login" whose session lacks the user-info attribute, it sends
 * error status 9876 through sendError; doPostProcess does nothing.
 */
package bxm.service.web.endpoint.interceptor;

import bxm.common.util.StringUtils;
import bxm.service.endpoint.interceptor.IEndpointInterceptor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebJsonEndpointLoginInterceptor implements IEndpointInterceptor {
	
	private static Logger logger = LoggerFactory.getLogger(WebJsonEndpointLoginInterceptor.class);
	public static final String LOGIN_REDIRECTION_URL = "login-redirection-url";
	public static final String LOGIN_USER_ID = "login-user-id";
	/**
	 * Session key whose presence marks a logged-in user; only its null check matters, never its
	 * value.
	 */
	private static final String USER_INFO = "__USER_INFO__";
	
	@Override
	public void doPreProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) {

		logger.debug("doPreProcess...");
		String requestURI = request.getRequestURI();
		logger.debug("requestURI : {}", requestURI);
		// Login paths pass without a session so users can sign in, e.g. "/api" + "/user/login".
		if (!getRequestPath(request).endsWith("/login") && session.getAttribute(USER_INFO) == null) {
			String redirectionURL = getRedirectionURL(context);
			logger.debug("redirection to {}", redirectionURL);
			if (!StringUtils.hasText(redirectionURL)) {
				logger.debug("redirection url is empty.");
			}
			// Any exception from sendError, such as IllegalStateException on a committed response,
			// is logged at debug level and swallowed.
			try{
				logger.debug("sendError");
				response.sendError(9876);
			}catch(Exception e){
				logger.debug("redirection has been failed : {}", e.getMessage());
			}
		}
	}

	@Override
	public void doPostProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response,
			HttpSession session) {

	}
	
	private String getRedirectionURL(ServletContext context){
		return context.getInitParameter(LOGIN_REDIRECTION_URL);
	}

	/**
	 * Null parts become empty strings, so servlet path "/app" with no path info yields "/app".
	 */
	private String getRequestPath(HttpServletRequest request){
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		return (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
	}

}
