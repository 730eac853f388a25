/*
 * Declares two hooks that take the servlet context, request, response and session, named for
 * running before and after an endpoint handles a request.
 */
package bxm.service.endpoint.interceptor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface IEndpointInterceptor {

	void doPreProcess(ServletContext servletContext, HttpServletRequest req,
			HttpServletResponse res, HttpSession session);

	void doPostProcess(ServletContext servletContext, HttpServletRequest req,
			HttpServletResponse res, HttpSession session);

}
