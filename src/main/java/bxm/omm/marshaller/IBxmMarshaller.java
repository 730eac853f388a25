package bxm.omm.marshaller;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes data objects as XML.
 */
public interface IBxmMarshaller {
	void setProperty(String name, Object value) throws Exception;

	/**
	 * Reads the element the reader stands at as an instance of the type.
	 */
	<T> T unmarshal(Class<T> type, XMLEventReader reader) throws Exception;

	void marshal(Object object, XMLStreamWriter writer) throws Exception;
}
