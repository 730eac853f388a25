package bxm.container;

import bxm.request.ResolvedRequest;

/**
 * Calls the request's operation with the request data on the application's class loader. The
 * operation's own failure is thrown as it is.
 */
public abstract class ServiceExecutor {

	public static Object execute(ApplicationContainer container, ResolvedRequest request) throws Throwable {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(request.application.getClassLoaderRef().getClassLoader());
		try {
			return request.serviceOperation.invoke(request.requestData);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
