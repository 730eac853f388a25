/*
 * Checked exception carrying a message code and its resolved Message, if any. The exception text
 * is the resolved basic message when one is given, otherwise the bare code.
 */
package bxm.app;

import bxm.instance.message.Message;

/**
 * Thrown by an operation to answer with its own message code.
 */
public class ResolvedMessageException extends Exception {
	private static final long serialVersionUID = -1822925317330427137L;

	private String messageCode;
	private Message resolvedMessage;

	public ResolvedMessageException(String messageCode, Message resolvedMessage) {
		// With resolvedMessage null, getMessage() returns messageCode; otherwise it returns the
		// resolved basic text, even when that text is null.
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
