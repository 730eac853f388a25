package bxm.request.support;

/**
 * One field of a message layout.
 */
public interface IOmmFieldType {
	String getName();

	int getLength();
}
