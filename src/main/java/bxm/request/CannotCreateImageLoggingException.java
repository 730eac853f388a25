/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package bxm.request;

public class CannotCreateImageLoggingException extends RuntimeException {
	private static final long serialVersionUID = 6177245032431526870L;

	public CannotCreateImageLoggingException(String message) {
		super(message);
	}
}
