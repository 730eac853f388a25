package bxm.container;

/**
 * Binds the endpoint context of the request being served to the current thread.
 */
public abstract class EndpointContextTrace {

	private static final ThreadLocal<EndpointContext> current = new ThreadLocal<EndpointContext>();

	public static void setEndpointContext(EndpointContext context) {
		current.set(context);
	}

	public static EndpointContext getEndpointContext() {
		return current.get();
	}

	public static void removeEndpointContext() {
		current.remove();
	}
}
