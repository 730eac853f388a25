/*
 * Holds one process-wide Woodstox input factory and one output factory, both created when the
 * class loads. Callers take readers and writers from these shared instances instead of building a
 * factory per request.
 */
package bxm.request;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * One shared pair of Woodstox factories; their readers and writers are Stax2 ones.
 */
public class StreamXMLFactory {

	private static final StreamXMLFactory instance = new StreamXMLFactory();

	private final XMLInputFactory inputFactory = new WstxInputFactory();
	private final XMLOutputFactory outputFactory = new WstxOutputFactory();

	public static StreamXMLFactory instance() {
		return instance;
	}

	public XMLInputFactory getInputFactory() {
		return inputFactory;
	}

	public XMLOutputFactory getOutputFactory() {
		return outputFactory;
	}
}
