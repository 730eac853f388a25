package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;

/**
 * Reads a request message into a ResolvedRequest. A message that cannot be read raises
 * InvalidRequestMessageException.
 */
public interface RequestResolver {
	ResolvedRequest resolveFldRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception;

	ResolvedRequest resolveXmlRequest(Class<?> headerClass, InputStream inStream, String encoding, ApplicationContainer container, String remoteAddr) throws Exception;

	ResolvedRequest resolveSerializedObjectRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception;
}
