package bxm.request;

public interface ExceptionResolver {
	/**
	 * Puts the messages of a failure on the header.
	 */
	void resolveExceptionMessages(ContextHeader header, Throwable th);
}
