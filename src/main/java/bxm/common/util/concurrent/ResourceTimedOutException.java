package bxm.common.util.concurrent;

/**
 * Thrown when a resource, such as room in a task queue, is not had within the time allowed.
 */
public class ResourceTimedOutException extends RuntimeException {
	private static final long serialVersionUID = 2315947730541436514L;

	public ResourceTimedOutException(String message) {
		super(message);
	}
}
