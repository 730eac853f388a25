/*
 * Reads a Java-serialized request from one ObjectInputStream: first a header object, then the
 * request data. The header's classes are resolved with the thread's context class loader, and the
 * header is used to look up the target application. The data's classes are then resolved with that
 * application's class loader, so classes known only to the application can be read. Only the
 * serialized format is handled; the fixed-length and XML read methods throw
 * InvalidRequestMessageException.
 */
package bxm.request;

import bxm.container.ApplicationContainer;
import bxm.request.RequestTrace.MessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads Java serialization of the header, then of the data; the data's classes are resolved
 * through the application's class loader.
 */
public class SerializedRequestResolver implements RequestResolver {

	@Override
	public ResolvedRequest resolveSerializedObjectRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception {
		// A one-element array, so the anonymous stream below sees the loader that is swapped in
		// after the header is read.
		final ClassLoader[] loader = { Thread.currentThread().getContextClassLoader() };
		ObjectInputStream objectStream;
		ContextHeader header;
		try {
			objectStream = new ObjectInputStream(inStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Passing false loads the class without running its static initializers.
					return Class.forName(desc.getName(), false, loader[0]);
				}
			};
			// Any failure here becomes an exception without a header, because none is known yet; a
			// wrong object type is included, since its ClassCastException is caught too.
			header = (ContextHeader) objectStream.readObject();
		} catch(Exception e) {
			throw new InvalidRequestMessageException("serialized header can not be read. " + e.getMessage(), e);
		}
		ResolvedRequest request = RequestLookup.lookup(container, header, remoteAddr, MessageType.SERIALIZED_OBJ);
		// This must run after the lookup and before the second read; otherwise the data's classes
		// would be resolved with the context loader.
		loader[0] = request.application.getClassLoaderRef().getClassLoader();
		try {
			request.requestData = objectStream.readObject();
		} catch(Exception e) {
			// This failure carries the header that was already read.
			throw new InvalidRequestMessageException("serialized data can not be read. " + e.getMessage(), e, header);
		}
		return request;
	}

	@Override
	public ResolvedRequest resolveFldRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		throw new InvalidRequestMessageException("fixed-length messages are not read by " + getClass().getName());
	}

	@Override
	public ResolvedRequest resolveXmlRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception {
		throw new InvalidRequestMessageException("XML messages are not read by " + getClass().getName());
	}
}
