package bxm.omm.root;

/**
 * An object whose fields are read and written by name.
 */
public interface IOmmObject {
	Object get(String name);

	void set(String name, Object value);
}
