/*
 * Routes each HTTP web-service request to the application named in its URL. init takes the shared
 * ApplicationContainer from the servlet context attribute "framework-instance", so something must
 * store it there before this servlet starts. service then splits the request URL, looks up the
 * application for the caller's address, hands the container to that application's
 * WebServiceEndpoint bean and passes the whole exchange to its WebServiceMessageDispatcher bean.
 */
package bxm.service.endpoint.ws;

import bxm.app.Application;
import bxm.container.ApplicationContainer;
import bxm.context.ws.WebServiceMessageDispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWebServiceEndpoint extends HttpServlet {

	private static final long serialVersionUID = 1123165441863141431L;
	
	private Logger logger = LoggerFactory.getLogger (HttpWebServiceEndpoint.class);
	
	private ApplicationContainer container;

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init ();
        container = (ApplicationContainer) getServletContext().getAttribute("framework-instance");
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			StringBuffer url = request.getRequestURL ();
			int lastIndex = url.lastIndexOf ("/");
			if (lastIndex < 0) {
				throw new IllegalArgumentException ("service name can not be resolved.");
			}
			// For a URL ending in /app1/svc this yields "svc"; the service name is used only in
			// the debug message below.
			String serviceName = url.substring (lastIndex+1);
			// Cutting the URL at that slash leaves ".../app1", so the next search yields the
			// application name "app1".
			url = url.delete (lastIndex, url.length ());
			lastIndex = url.lastIndexOf ("/");
			if (lastIndex < 0) {
				throw new IllegalArgumentException ("application name can not be resolved.");
			}
			String applicationName = url.substring (lastIndex+1);
			
			logger.debug ("current webservice request for service[{}] of application [{}] is dispatched.", serviceName, applicationName);
			Application application = container.lookupApplication (applicationName, request.getRemoteAddr ());
	    	WebServiceEndpoint we = application.getLightweightApplicationContext ().getBean("WebServiceEndpoint", WebServiceEndpoint.class);
	    	// The endpoint keeps only the first container it receives, so calling this on every
	    	// request changes nothing after the first.
	    	we.setApplicationContainer (container);
	    	WebServiceMessageDispatcher dispatcher = application.getLightweightApplicationContext ().getBean ("WebServiceMessageDispatcher", 
	    			WebServiceMessageDispatcher.class);
			dispatcher.doService(request, response);
		}
		catch (Throwable th) {
			logger.error ("service for request [{}] is failed.", request, th);
			// Every failure, checked ones included, reaches the servlet container as an
			// IllegalArgumentException with the original throwable as its cause.
			throw new IllegalArgumentException (th.getMessage (), th);
		}
		finally {
			logger.debug ("service for request [{}] is ended.", request);
		}
	}
	
}
