/*
 * A field name with its length, both fixed when the object is constructed.
 */
package bxm.request.support;

public class OmmFieldType implements IOmmFieldType {

	private String name;
	private int length;

	public OmmFieldType(String name, int length) {
		this.name = name;
		this.length = length;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getLength() {
		return length;
	}
}
