/*
 * Unchecked twin of ResolvedMessageException, carrying a message code and an optional resolved
 * Message. Its text is the resolved basic message when one is given, otherwise the bare code.
 */
package bxm.app;

import bxm.instance.message.Message;

/**
 * The unchecked form of ResolvedMessageException.
 */
public class ResolvedMessageRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 4429785637018245631L;

	private String messageCode;
	private Message resolvedMessage;

	public ResolvedMessageRuntimeException(String messageCode, Message resolvedMessage) {
		// The text chosen here is what getMessage() returns; for example, a null resolved message
		// with code "E001" gives "E001".
		super(resolvedMessage != null ? resolvedMessage.getBasicMessage() : messageCode);
		this.messageCode = messageCode;
		this.resolvedMessage = resolvedMessage;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public Message getResolvedMessage() {
		return resolvedMessage;
	}
}
