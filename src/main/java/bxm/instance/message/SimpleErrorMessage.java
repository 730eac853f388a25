/*
 * A Message that forwards its code and both texts to the wrapped message; a null wrapped message
 * makes each getter throw NullPointerException.
 */
package bxm.instance.message;

/**
 * A message together with the failure it stands for.
 */
public class SimpleErrorMessage implements Message {

	private Message message;

	/**
	 * The cause argument is accepted but not stored.
	 */
	public SimpleErrorMessage(Message message, Throwable cause) {
		this.message = message;
	}

	@Override
	public String getCode() {
		return message.getCode();
	}

	@Override
	public String getBasicMessage() {
		return message.getBasicMessage();
	}

	@Override
	public String getDetailMessage() {
		return message.getDetailMessage();
	}
}
