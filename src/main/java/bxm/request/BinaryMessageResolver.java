/*
 * Reads binary requests and writes binary answers; unlike the fixed-length methods, neither method
 * takes an encoding, so each implementation chooses its own.
 */
package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;
import java.io.OutputStream;

public interface BinaryMessageResolver {
	ResolvedRequest resolveBinaryRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception;

	void resolveBinaryResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception;
}
