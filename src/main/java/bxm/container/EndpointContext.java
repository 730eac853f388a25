package bxm.container;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What an endpoint knows of the request it serves.
 */
public interface EndpointContext {
	void setHttpServletRequest(HttpServletRequest request);

	HttpServletRequest getHttpServletRequest();

	void setHttpServletResponse(HttpServletResponse response);

	HttpServletResponse getHttpServletResponse();
}
