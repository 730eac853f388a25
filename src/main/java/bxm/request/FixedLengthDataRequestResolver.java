/*
 * The header is read first and passed to RequestLookup. The operation it names picks the input
 * type, whose layout, keyed by class name, drives a second read from the same stream, so the data
 * begins right after the header layout's total length. The field values of each part are gathered
 * into a map, and Jackson converts the data map into the input type.
 */
package bxm.request;

import bxm.container.ApplicationContainer;
import bxm.omm.root.IOmmObject;
import bxm.request.RequestTrace.MessageType;
import bxm.request.support.IOmmFieldType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads fixed-length messages: the header's fields in the header-fields layout, then the data's
 * fields in the layout of the operation's input type, each exactly its length in bytes, trimmed.
 * Only the bytes the layouts need are read.
 */
public class FixedLengthDataRequestResolver implements RequestResolver {

	/**
	 * Shared by all instances; convertValue coerces strings, turning "120" into 120 for a numeric
	 * property, and a layout field that the input type has no property for fails the conversion.
	 */
	private static final ObjectMapper dataMapper = new ObjectMapper();

	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		ContextHeader header = (ContextHeader) headerClass.newInstance();
		try {
			// The header layout comes from the container, not from any setter.
			for(Map.Entry<String, String> entry : readFields(inStream, container.getHeaderFieldProperties(), encoding).entrySet()) {
				((IOmmObject) header).set(entry.getKey(), entry.getValue());
			}
		} catch(Exception e) {
			throw new InvalidRequestMessageException("fixed-length header can not be read. " + e.getMessage(), e);
		}
		// Tagged FLD; the binary path in DefaultMessageResolver retags the result as BIN.
		ResolvedRequest request = RequestLookup.lookup(container, header, remoteAddr, MessageType.FLD);
		Class<?> inputType = RequestLookup.inputType(request);
		try {
			request.requestData = dataMapper.convertValue(readFields(inStream, container.getLayoutFieldProperties(inputType.getName()), encoding), inputType);
		} catch(Exception e) {
			throw new InvalidRequestMessageException("fixed-length data can not be read. " + e.getMessage(), e, header);
		}
		return request;
	}

	/**
	 * The trimmed value of each field that has text, by field name.
	 */
	private Map<String, String> readFields(InputStream inStream, Map<String, IOmmFieldType> layout, String encoding) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Bytes are taken in the order the layout map yields its fields, so the map must iterate
		// in layout order.
		for(IOmmFieldType field : layout.values()) {
			byte[] buffer = new byte[field.getLength()];
			// A read may return fewer bytes than asked for, so this loops until the field is full;
			// a 10-byte field may arrive as 4 bytes and then 6.
			for(int read = 0, count; read < buffer.length; read += count) {
				// A stream that ends before the field is full raises an EOFException naming the
				// field, which the caller wraps.
				if((count = inStream.read(buffer, read, buffer.length - read)) < 0) {
					throw new EOFException("message ends in field [" + field.getName() + "].");
				}
			}
			// trim strips spaces and control characters at both ends, so an all-space field is
			// left out of the map and its property keeps its default.
			String value = new String(buffer, encoding).trim();
			if(value.length() > 0) {
				values.put(field.getName(), value);
			}
		}
		return values;
	}

	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		throw new InvalidRequestMessageException("XML messages are not read by " + getClass().getName());
	}

	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception {
		throw new InvalidRequestMessageException("serialized messages are not read by " + getClass().getName());
	}
}
