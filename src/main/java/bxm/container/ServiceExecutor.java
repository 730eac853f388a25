package bxm.container;

import bxm.request.ContextHeader;
import bxm.request.ResolvedRequest;

/**
 * Calls the request's operation with the request data on the application's class loader. The
 * operation's own failure is thrown as it is. While the operation runs, the request's header is
 * bound to the thread (getContextHeader).
 */
public abstract class ServiceExecutor {

	private static final ThreadLocal<ContextHeader> currentHeader = new ThreadLocal<ContextHeader>();

	public static ContextHeader getContextHeader() {
		return currentHeader.get();
	}

	public static Object execute(ApplicationContainer container, ResolvedRequest request) throws Throwable {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(request.application.getClassLoaderRef().getClassLoader());
		currentHeader.set(request.header);
		try {
			return request.serviceOperation.invoke(request.requestData);
		} finally {
			currentHeader.remove();
			thread.setContextClassLoader(previous);
		}
	}
}
