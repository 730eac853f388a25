/*
 * Creates XML marshallers by type; JAXB is the only type. The JAXB-backed marshaller caches one
 * JAXBContext per class. It applies its stored properties to each new JAXB Marshaller, and writes
 * classes that lack @XmlRootElement inside a JAXBElement named after the class. Unmarshalling
 * reads the current element by declared type, whatever the element's name is.
 */
package bxm.omm.marshaller.factory;

import bxm.common.util.ClassUtils;
import bxm.omm.marshaller.IBxmMarshaller;

import java.beans.Introspector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;

public class BxmMarshallerFactory {

	public enum Marshaller {
		JAXB
	}

	public static BxmMarshallerFactory newInstance() {
		return new BxmMarshallerFactory();
	}

	public IBxmMarshaller getMarshaller(Marshaller type) {
		// The type argument is ignored; each call returns a new JaxbMarshaller with its own empty
		// properties and context cache.
		return new JaxbMarshaller();
	}

	/**
	 * Backed by JAXB. A class without @XmlRootElement is written under its decapitalized short
	 * name.
	 */
	private static class JaxbMarshaller implements IBxmMarshaller {
		/**
		 * Insertion-ordered, so properties are set on each JAXB Marshaller in the order they were
		 * added.
		 */
		private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
		private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

		private JAXBContext context(Class<?> type) throws Exception {
			// Building a JAXBContext is costly, so each class gets one, which is reused; two
			// threads missing together may each build one, and the last put wins.
			JAXBContext context = contexts.get(type);
			if(context == null) {
				context = JAXBContext.newInstance(type);
				contexts.put(type, context);
			}
			return context;
		}

		@Override
		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}

		@Override
		public <T> T unmarshal(Class<T> type, XMLEventReader reader) throws Exception {
			// Binding by declared type accepts the element under any name, so it also reads
			// elements written by the JAXBElement wrapping in marshal.
			return context(type).createUnmarshaller().unmarshal(reader, type).getValue();
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void marshal(Object object, XMLStreamWriter writer) throws Exception {
			Class<?> type = object.getClass();
			javax.xml.bind.Marshaller marshaller = context(type).createMarshaller();
			// Properties are set on each call's new JAXB Marshaller; an unsupported name makes
			// setProperty throw PropertyException.
			for(Map.Entry<String, Object> entry : properties.entrySet()) {
				marshaller.setProperty(entry.getKey(), entry.getValue());
			}
			if(type.getAnnotation(XmlRootElement.class) == null) {
				// The element name comes from the short class name; for example, a.b.OrderData
				// gives "orderData" and a.b.Outer$Inner gives "outer.Inner", while a name such as
				// URLData stays as it is because its first two letters are capitals.
				object = new JAXBElement(new QName(Introspector.decapitalize(ClassUtils.getShortName(type))), type, object);
			}
			marshaller.marshal(object, writer);
		}
	}
}
