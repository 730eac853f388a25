/*
 * An immutable, serializable Message holding a code and its basic and detail texts, any of which
 * may be null.
 */
package bxm.instance.message;

import java.io.Serializable;
import java.util.Locale;

public class SimpleMessage implements Message, Serializable {
	private static final long serialVersionUID = -1419385064389283650L;

	private String code;
	private String basicMessage;
	private String detailMessage;

	/**
	 * The locale is accepted but not kept, so the texts stay exactly as they were passed in.
	 */
	public SimpleMessage(String code, Locale locale, String basicMessage, String detailMessage) {
		this.code = code;
		this.basicMessage = basicMessage;
		this.detailMessage = detailMessage;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getBasicMessage() {
		return basicMessage;
	}

	@Override
	public String getDetailMessage() {
		return detailMessage;
	}
}
