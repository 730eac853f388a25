package bxm.request;

/**
 * A request message that cannot be read; it carries the header when reading got that far.
 */
public class InvalidRequestMessageException extends Exception {
	private static final long serialVersionUID = -3318420977035561797L;

	private ContextHeader contextHeader;

	public InvalidRequestMessageException(String message) {
		super(message);
	}

	public InvalidRequestMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRequestMessageException(String message, Throwable cause, ContextHeader contextHeader) {
		super(message, cause);
		this.contextHeader = contextHeader;
	}

	public ContextHeader getContextHeader() {
		return contextHeader;
	}
}
