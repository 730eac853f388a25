/*
 * Answer bean of the sample greeting, holding the greeting text and a count. The root element name
 * lets JAXB write it as a top-level sampleOutput element, and it is serializable for serialized
 * answers.
 */
package bxm.sample;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The example operation's answer.
 */
@XmlRootElement(name = "sampleOutput")
public class SampleOutput implements Serializable {
	private static final long serialVersionUID = -2761082250113566415L;

	private String greeting;
	private int count;

	public String getGreeting() {
		return greeting;
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
