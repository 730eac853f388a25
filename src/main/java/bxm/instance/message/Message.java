/*
 * A resolved message: its code and its basic and detail texts.
 */
package bxm.instance.message;

public interface Message {
	String getCode();

	String getBasicMessage();

	String getDetailMessage();
}
