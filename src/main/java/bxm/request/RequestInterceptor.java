package bxm.request;

import java.io.OutputStream;

import javax.sql.DataSource;

/**
 * Hooks around one request, supplied by the deployer through request-interceptor-class.
 */
public interface RequestInterceptor {
	/**
	 * Returns true when the answer is to be skipped.
	 */
	boolean afterResolvingRequest(ResponseResolver responseResolver, OutputStream outStream, EndpointMessageType messageType, String encoding, ResolvedRequest request) throws Exception;

	void preProcess(ResolvedRequest request) throws Exception;

	void postProcess(ResolvedRequest request, ResolvedResponse response) throws Exception;

	void beforeResolvingResponse(ResolvedRequest request, ResolvedResponse response, Throwable error, DataSource dataSource) throws Exception;

	void setResponseHeaderData(ResolvedResponse response) throws Exception;

	void afterCompletion(ResolvedRequest request, ResolvedResponse response, Throwable error) throws Exception;
}
