package bxm.request;

import bxm.request.support.IOmmFieldType;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes an answer in a request's format. The request is null when the failure came before it was
 * read; the header is then written alone.
 */
public interface ResponseResolver {
	void setHeaderFieldProperties(Map<String, IOmmFieldType> headerFieldProperties);

	void resolveFldResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception;

	void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception;

	void resolveSerializedObjectResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception;
}
