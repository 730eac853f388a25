/*
 * Entry point for linked requests; it delegates to ServiceExecutor.execute unchanged.
 */
package bxm.container;

import bxm.request.ResolvedRequest;

/**
 * Runs a linked request.
 */
public abstract class GenericServiceLinkExecutor {

	public static Object execute(ApplicationContainer container, ResolvedRequest request) throws Throwable {
		return ServiceExecutor.execute(container, request);
	}
}
