/*
 * Writes a Java-serialized answer: the header object, then the response data, then a flush. The
 * data is written only when a request was resolved, so a null request sends only the header.
 * Header field properties are ignored, and the fixed-length and XML writes throw
 * InvalidRequestMessageException.
 */
package bxm.request;

import bxm.request.support.IOmmFieldType;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes Java serialization of the header, then, for a resolved request, of the data.
 */
public class SerializedResponseResolver implements ResponseResolver {

	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> headerFieldProperties) {
	}

	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {
		ObjectOutputStream objectStream = new ObjectOutputStream(outStream);
		objectStream.writeObject(response.header);
		if(request != null) {
			objectStream.writeObject(response.responseData);
		}
		// The flush pushes the object stream's buffered bytes through to outStream; closing the
		// stream is left to the caller.
		objectStream.flush();
	}

	@Override
	public void resolveFldResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		throw new InvalidRequestMessageException("fixed-length messages are not written by " + getClass().getName());
	}

	@Override
	public void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		throw new InvalidRequestMessageException("XML messages are not written by " + getClass().getName());
	}
}
