/*
 * Reads JSON requests and writes JSON answers; like the binary pair, neither method takes an
 * encoding.
 */
package bxm.request;

import bxm.container.ApplicationContainer;

import java.io.InputStream;
import java.io.OutputStream;

public interface JsonMessageResolver {
	ResolvedRequest resolveJsonRequest(Class<?> headerClass, InputStream inStream, ApplicationContainer container, String remoteAddr) throws Exception;

	void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception;
}
