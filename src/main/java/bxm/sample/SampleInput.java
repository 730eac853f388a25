/*
 * Input bean of the sample greeting operation: a name and a count. JAXB reads it through its
 * getters and setters, and it also travels by Java serialization.
 */
package bxm.sample;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The example operation's input.
 */
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
public class SampleInput implements Serializable {
	/**
	 * A fixed serial version keeps serialized requests readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 6385176201528367519L;

	private String name;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
