/*
 * Mutable holder for the servlet request and response of the endpoint call being served; it has no
 * locking, so each instance belongs to a single request.
 */
package bxm.container;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointContextImpl implements EndpointContext {

	private HttpServletRequest request;
	private HttpServletResponse response;

	@Override
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	@Override
	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public HttpServletResponse getHttpServletResponse() {
		return response;
	}
}
