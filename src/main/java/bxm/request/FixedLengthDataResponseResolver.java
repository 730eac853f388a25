/*
 * The header layout arrives through setHeaderFieldProperties and must be set before the first
 * answer is written. Header values are read by name through IOmmObject. The data is turned into a
 * map by Jackson and written in the layout that the application's container holds for the data's
 * class name.
 */
package bxm.request;

import bxm.omm.root.IOmmObject;
import bxm.request.support.IOmmFieldType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Writes fixed-length answers: the header's fields in the header layout, then the data's fields in
 * the layout of its class, each exactly its length in bytes, padded with spaces.
 */
public class FixedLengthDataResponseResolver implements ResponseResolver {

	private static final ObjectMapper dataMapper = new ObjectMapper();

	private Map<String, IOmmFieldType> headerFieldProperties;

	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> headerFieldProperties) {
		this.headerFieldProperties = headerFieldProperties;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void resolveFldResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		for(IOmmFieldType field : headerFieldProperties.values()) {
			// A header field whose value is null is written as spaces.
			writeField(outStream, ((IOmmObject) response.header).get(field.getName()), field, encoding);
		}
		// Data follows only when the request was resolved and produced data; otherwise the answer
		// is the header alone.
		if(request != null && request.application != null && response.responseData != null) {
			// Jackson turns the data into a map keyed by property name; a layout field that is
			// missing from the map, or holds null, is written as spaces.
			Map<String, Object> values = dataMapper.convertValue(response.responseData, Map.class);
			for(IOmmFieldType field : request.application.getApplicationContainer().getLayoutFieldProperties(response.responseData.getClass().getName()).values()) {
				writeField(outStream, values.get(field.getName()), field, encoding);
			}
		}
		// Flushed but not closed.
		outStream.flush();
	}

	private void writeField(OutputStream outStream, Object value, IOmmFieldType field, String encoding) throws IOException {
		byte[] bytes = (value != null ? value.toString() : "").getBytes(encoding);
		byte[] buffer = new byte[field.getLength()];
		// Padding uses the encoding's own space byte.
		Arrays.fill(buffer, " ".getBytes(encoding)[0]);
		// Left-aligned and cut to length: "AB" in a 5-byte field gives "AB   " and "ABCDEFGH"
		// gives "ABCDE"; in a multi-byte encoding the length counts bytes, not characters.
		System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
		outStream.write(buffer);
	}

	@Override
	public void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		throw new InvalidRequestMessageException("XML messages are not written by " + getClass().getName());
	}

	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {
		throw new InvalidRequestMessageException("serialized messages are not written by " + getClass().getName());
	}
}
