/*
 * XML and JSON requests take the same path: build the header, pass it to RequestLookup to find the
 * application, service and operation, load the operation's input type, then bind the data. The
 * header is bound without the application: by name through IOmmObject for XML, and through this
 * resolver's own mapper for JSON. The data is bound with the JAXB marshaller or ObjectMapper
 * cached on the application, which is created on first use. The writers mirror this, emitting the
 * header and then the data only when the request resolved to an application.
 */
package bxm.request;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.RequestTrace.MessageType;
import bxm.request.support.IOmmFieldType;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.beans.Introspector;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The resolver the configuration names for both sides. It reads and writes XML and JSON itself and
 * hands fixed-length, binary (fixed-length in ISO-8859-1) and serialized messages to the
 * fixed-length and serialized resolvers.
 */
public class DefaultMessageResolver implements RequestResolver, ResponseResolver, JsonMessageResolver, BinaryMessageResolver {

	/**
	 * ISO-8859-1 maps every byte to exactly one character and back, so binary fields can hold any
	 * byte value and a field's length in bytes equals its length in characters.
	 */
	private static final String BINARY_ENCODING = "ISO-8859-1";
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Binds only the JSON header, in both requests and answers, and supplies the parser and
	 * generator factory; the data is bound with the application's mapper instead.
	 */
	private final ObjectMapper containerMapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);
	/**
	 * The delegates are created once and shared by every call; the fixed-length writer also holds
	 * the header layout that setHeaderFieldProperties passes on.
	 */
	private final FixedLengthDataRequestResolver fldRequestResolver = new FixedLengthDataRequestResolver();
	private final FixedLengthDataResponseResolver fldResponseResolver = new FixedLengthDataResponseResolver();
	private final SerializedRequestResolver serializedRequestResolver = new SerializedRequestResolver();
	private final SerializedResponseResolver serializedResponseResolver = new SerializedResponseResolver();
	/**
	 * Null until setHeaderFieldProperties runs; resolveXmlResponse iterates it, so an XML answer
	 * written before then fails with a NullPointerException.
	 */
	private Map<String, IOmmFieldType> headerFieldProperties;

	@Override
	public void setHeaderFieldProperties(Map<String, IOmmFieldType> headerFieldProperties) {
		// Handing the same map on makes XML, fixed-length and binary answers write the header
		// fields in one order.
		this.headerFieldProperties = headerFieldProperties;
		fldResponseResolver.setHeaderFieldProperties(headerFieldProperties);
	}

	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		return fldRequestResolver.resolveFldRequest(headerClass, inStream, encoding, container, remoteAddr);
	}

	@Override
	public void resolveFldResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		fldResponseResolver.resolveFldResponse(request, response, outStream, encoding);
	}

	@Override
	public ResolvedRequest resolveBinaryRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception {
		// A binary request is read as a fixed-length request in ISO-8859-1; RequestLookup tags the
		// result FLD, so the type is overwritten with BIN afterwards.
		ResolvedRequest request = fldRequestResolver.resolveFldRequest(headerClass, inStream, BINARY_ENCODING, container, remoteAddr);
		request.messageType = MessageType.BIN;
		return request;
	}

	@Override
	public void resolveBinaryResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {
		fldResponseResolver.resolveFldResponse(request, response, outStream, BINARY_ENCODING);
	}

	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception {
		return serializedRequestResolver.resolveSerializedObjectRequest(headerClass, inStream, container, remoteAddr);
	}

	@Override
	public void resolveSerializedObjectResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {
		serializedResponseResolver.resolveSerializedObjectResponse(request, response, outStream);
	}

	/**
	 * A root element whose first child is the header, one child element per header field, and
	 * whose next child is the data, read with the application's JAXB marshaller.
	 */
	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		// The header class needs an accessible no-argument constructor and must implement both
		// ContextHeader and IOmmObject; a failure here lies outside the try, so it is not wrapped
		// in InvalidRequestMessageException.
		ContextHeader header = (ContextHeader) headerClass.newInstance();
		XMLEventReader reader = null;
		try {
			reader = StreamXMLFactory.instance().getInputFactory().createXMLEventReader(inStream, encoding != null ? encoding : DEFAULT_ENCODING);
			// Peeks at the root start element, consumes it so the next peek looks inside the root,
			// then peeks at the header's start element; <root/>, or a root whose first content is
			// its end tag, stops here.
			if(nextStartElement(reader) == null || reader.nextEvent() == null || nextStartElement(reader) == null) {
				throw new InvalidRequestMessageException("XML message has no header element.");
			}
			reader.nextEvent();
			StartElement field;
			// nextStartElement returns null at the header's end tag, which ends the loop after the
			// last field.
			while((field = nextStartElement(reader)) != null) {
				reader.nextEvent();
				// getElementText reads up to and consumes the field's end tag, so the next peek
				// lands on the following field; a field that holds child elements makes it throw,
				// and the catch below reports that.
				String value = reader.getElementText();
				// Blank or whitespace-only text leaves the header field at its default, so
				// <userId> </userId> sets nothing; a set that throws, as DefaultSystemHeader's
				// does on a name it has no property for, is wrapped below.
				if(StringUtils.hasText(value)) {
					((IOmmObject) header).set(field.getName().getLocalPart(), value.trim());
				}
			}
			// Consumes the header's end tag so the next peek can reach the data element.
			reader.nextEvent();
		} catch(InvalidRequestMessageException e) {
			// Rethrown unchanged so the messages raised above are not given the prefix a second
			// time.
			throw e;
		} catch(Exception e) {
			// Any other failure becomes an exception that carries no header.
			throw new InvalidRequestMessageException("XML header can not be read. " + e.getMessage(), e);
		}
		// XML requests are tagged CHAR; from here on, every failure carries the header.
		ResolvedRequest request = RequestLookup.lookup(container, header, remoteAddr, MessageType.CHAR);
		Class<?> inputType = RequestLookup.inputType(request);
		try {
			// This throw lies inside the try, so the caller sees "XML data can not be read. XML
			// message has no data element."
			if(nextStartElement(reader) == null) {
				throw new InvalidRequestMessageException("XML message has no data element.");
			}
			// Unmarshalling starts at the peeked start element; nothing after the data element,
			// including the root's end tag, is read.
			request.requestData = getMarshaller(request.application).unmarshal(inputType, reader);
		} catch(Exception e) {
			throw new InvalidRequestMessageException("XML data can not be read. " + e.getMessage(), e, header);
		}
		return request;
	}

	/**
	 * Skips to the next start element and leaves it unread; null when an end element comes first.
	 */
	private StartElement nextStartElement(XMLEventReader reader) throws XMLStreamException {
		while(reader.hasNext()) {
			XMLEvent event = reader.peek();
			if(event.isStartElement()) {
				return event.asStartElement();
			}
			if(event.isEndElement()) {
				return null;
			}
			reader.nextEvent();
		}
		return null;
	}

	private IBxmMarshaller getMarshaller(Application application) throws Exception {
		// The marshaller is cached on the application, so the first XML request or answer for an
		// application creates it and later ones reuse it.
		IBxmMarshaller marshaller = application.getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
		if(marshaller == null) {
			marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.JAXB);
			// Fragment mode keeps the marshaller from writing its own XML declaration in the
			// middle of the answer's document.
			marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
			marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
			application.setMarshaller(BxmMarshallerFactory.Marshaller.JAXB, marshaller);
		}
		return marshaller;
	}

	/**
	 * Root "operationResponse" ("Response" when nothing was resolved), the header element with its
	 * fields that have text, then the data.
	 */
	@Override
	public void resolveXmlResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream, String encoding) throws Exception {
		// A null encoding falls back to UTF-8, and the same name is declared in the XML prolog.
		String charset = encoding != null ? encoding : DEFAULT_ENCODING;
		XMLStreamWriter writer = StreamXMLFactory.instance().getOutputFactory().createXMLStreamWriter(outStream, charset);
		writer.writeStartDocument(charset, "1.0");
		// An operation named getBalance gives the root <getBalanceResponse>; a request with no
		// resolved operation gets <Response>.
		writer.writeStartElement(request != null && request.serviceOperation != null ? request.serviceOperation.getOperationName() + "Response" : "Response");
		// The header element is named after the header class, so DefaultSystemHeader gives
		// <defaultSystemHeader>, while a name that starts with two capitals, such as URLHeader,
		// keeps its case.
		writer.writeStartElement(Introspector.decapitalize(ClassUtils.getShortName(response.header.getClass())));
		// Fields go out in the order headerFieldProperties yields them; a field whose value is
		// null or blank is left out entirely, not written empty.
		for(IOmmFieldType field : headerFieldProperties.values()) {
			Object value = ((IOmmObject) response.header).get(field.getName());
			if(value != null && StringUtils.hasText(value.toString())) {
				writer.writeStartElement(field.getName());
				writer.writeCharacters(value.toString());
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
		// The data needs a resolved application for its marshaller, so the answer to a request
		// that failed lookup carries only the header.
		if(request != null && request.application != null && response.responseData != null) {
			getMarshaller(request.application).marshal(response.responseData, writer);
		}
		writer.writeEndElement();
		writer.writeEndDocument();
		// Only flushed; the output stream stays open for the caller.
		writer.flush();
	}

	/**
	 * {"header": {...}, "any name": {...}}: the first object is the header, the next the data.
	 */
	@Override
	public ResolvedRequest resolveJsonRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception {
		ResolvedRequest request = null;
		JsonParser parser = containerMapper.getFactory().createParser(inStream);
		try {
			// The message must open with an object whose first member has a name; the name is
			// never checked, so {"hdr": {...}, ...} is accepted, while {} fails.
			if(parser.nextToken() != JsonToken.START_OBJECT || parser.nextToken() != JsonToken.FIELD_NAME) {
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}
			while(parser.nextToken() != null) {
				// Only object starts matter; field names and scalars are skipped, and readValueAs
				// consumes a whole object, so objects nested inside one are never seen here.
				if(parser.getCurrentToken() != JsonToken.START_OBJECT) {
					continue;
				}
				// The first object read is always the header, whatever its member name.
				if(request == null) {
					ContextHeader header;
					try {
						header = (ContextHeader) parser.readValueAs(headerClass);
					} catch(Exception e) {
						throw new InvalidRequestMessageException(e.getMessage(), e);
					}
					request = RequestLookup.lookup(container, header, remoteAddr, MessageType.CHAR);
					// Every later object is bound with the application's mapper.
					parser.setCodec(getObjectMapper(request.application));
					continue;
				}
				try {
					// Each later object replaces the data, so in
					// {"header":{...},"a":{...},"b":{...}} the data comes from "b".
					request.requestData = parser.readValueAs(RequestLookup.inputType(request));
				} catch(Exception e) {
					throw new InvalidRequestMessageException(e.getMessage(), e, request.header);
				}
			}
		} finally {
			// Closed even on failure; with Jackson's default settings this also closes inStream.
			parser.close();
		}
		// {"header":{...}} fails here carrying the header; {"header":5} fails without one, because
		// no object was ever read.
		if(request == null || request.requestData == null) {
			throw new InvalidRequestMessageException("invalid request message. insufficient header or request data", null, request != null ? request.header : null);
		}
		return request;
	}

	private ObjectMapper getObjectMapper(Application application) {
		// Created on first use and cached on the application, so request reading and answer
		// writing share the same mapper.
		ObjectMapper dataMapper = (ObjectMapper) application.getObjectMapper();
		if(dataMapper == null) {
			dataMapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);
			application.setObjectMapper(dataMapper);
		}
		return dataMapper;
	}

	/**
	 * {"header": ..., "short class name of the data": ...}
	 */
	@Override
	public void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {
		// JSON answers are always UTF-8, whatever encoding the request used.
		JsonGenerator generator = containerMapper.getFactory().createGenerator(outStream, JsonEncoding.UTF8);
		try {
			generator.writeStartObject();
			// The header is always written with the resolver's own mapper, even when nothing else
			// was resolved.
			generator.writeObjectField("header", response.header);
			if(request != null && request.application != null && response.responseData != null) {
				generator.setCodec(getObjectMapper(request.application));
				// The member is named with the data class's short name as it stands, so an
				// AccountOut object goes under "AccountOut", unlike the decapitalized XML header
				// element.
				generator.writeObjectField(ClassUtils.getShortName(response.responseData.getClass()), response.responseData);
			}
			generator.writeEndObject();
		} finally {
			// Closing the generator flushes it and, with Jackson's default settings, also closes
			// outStream.
			generator.close();
		}
	}
}
