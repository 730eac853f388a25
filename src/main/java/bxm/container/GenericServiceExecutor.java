/*
 * Entry point for dispatched requests; it delegates to ServiceExecutor.execute unchanged.
 */
package bxm.container;

import bxm.request.ResolvedRequest;

/**
 * Runs a dispatched request.
 */
public abstract class GenericServiceExecutor {

	public static Object execute(ApplicationContainer container, ResolvedRequest request) throws Throwable {
		return ServiceExecutor.execute(container, request);
	}
}
