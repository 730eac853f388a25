/*
 * Drives GenericServiceEndpoint directly with in-memory streams in each message format:
 * fixed-length, binary, JSON, XML and Java serialization. Each test calls the sample greet
 * operation and checks the answer. A container is loaded once from the instance properties and
 * released after all tests. The tests also check that an unknown service gives a header-only
 * answer with the fallback code, and that an empty name gives the operation's own code. FLD_HEADER
 * and serializedRequest are reused by other test classes.
 */
package bxm.service.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointMessageType;
import bxm.sample.SampleInput;
import bxm.sample.SampleOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GenericServiceEndpointTest {

	/**
	 * The fields are 36, 10, 20, 20, 20, 10, 1, 10 and 80 characters wide, 207 in all. The first
	 * 36 are left blank for the UUID, which HttpEndpointsTest fills in. Next come TX01 and the
	 * application, service and operation names. The one-character field at offset 116 is where the
	 * answer's return code appears.
	 */
	public static final String FLD_HEADER = String.format("%-36s%-10s%-20s%-20s%-20s%-10s%-1s%-10s%-80s", "", "TX01", "sample", "SampleService", "greet", "", "", "", "");

	private static ApplicationContainer container;
	/**
	 * One endpoint instance is shared by all tests and is initialized with the container in init.
	 */
	private static GenericServiceEndpoint endpoint = new GenericServiceEndpoint();

	@BeforeClass
	public static void init() throws Exception {
		container = new ApplicationContainerLoader().lookupApplicationContainer(null, GenericServiceEndpointTest.class.getResource("/bxm/config/bxm-instance.properties"));
		endpoint.init(container);
	}

	@AfterClass
	public static void release() {
		new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
	}

	/**
	 * The request is encoded and the answer decoded with the same charset, so the assertions'
	 * offsets count characters in that charset.
	 */
	private String call(String request, EndpointMessageType type, String encoding) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		endpoint.doService(new ByteArrayInputStream(request.getBytes(encoding)), out, type, encoding, "127.0.0.1", Locale.ENGLISH, 0);
		return new String(out.toByteArray(), encoding);
	}

	@Test
	public void fixedLengthRoundTrip() throws Throwable {
		// The body is the name padded to 20 characters and the count padded to 5.
		String answer = call(FLD_HEADER + String.format("%-20s%-5s", "Kim", "41"), EndpointMessageType.FLD, "UTF-8");
		// The answer is the 207-character header plus a 45-character body: the greeting padded to
		// 40 and the count padded to 5. Count 41 comes back as 42 because greet adds one.
		assertEquals(207 + 45, answer.length());
		assertEquals("0", answer.substring(116, 117));
		assertEquals(String.format("%-40s%-5s", "Hello, Kim!", "42"), answer.substring(207));
	}

	@Test
	public void binaryRoundTrip() throws Throwable {
		// In ISO-8859-1 each character is one byte, so a non-ASCII name still keeps byte and
		// character offsets aligned.
		String answer = call(FLD_HEADER + String.format("%-20s%-5s", "Müller", "1"), EndpointMessageType.BINARY, "ISO-8859-1");
		assertEquals(String.format("%-40s%-5s", "Hello, Müller!", "2"), answer.substring(207));
	}

	@Test
	public void jsonRoundTrip() throws Throwable {
		// The header names the operation and the input sits under "input". The answer is matched
		// as indented text, with the data under a SampleOutput key and return code "0".
		String answer = call("{\"header\": {\"application\": \"sample\", \"service\": \"SampleService\", \"operation\": \"greet\"}, \"input\": {\"name\": \"Lee\", \"count\": 1}}", EndpointMessageType.JSON, "UTF-8");
		assertTrue(answer, answer.contains("\"greeting\" : \"Hello, Lee!\""));
		assertTrue(answer, answer.contains("\"SampleOutput\""));
		assertTrue(answer, answer.contains("\"returnCode\" : \"0\""));
	}

	@Test
	public void xmlRoundTrip() throws Throwable {
		String answer = call("<request><header><application>sample</application><service>SampleService</service><operation>greet</operation></header>"
				+ "<sampleInput><name>Park</name><count>7</count></sampleInput></request>", EndpointMessageType.XML, "UTF-8");
		// The XML answer's root is the operation name followed by Response, and the header element
		// comes first; count 7 comes back as 8.
		assertTrue(answer, answer.contains("<greetResponse><defaultSystemHeader>"));
		assertTrue(answer, answer.contains("<returnCode>0</returnCode>"));
		assertTrue(answer, answer.contains("<greeting>Hello, Park!</greeting>"));
		assertTrue(answer, answer.contains("<count>8</count>"));
	}

	/**
	 * Java serialization of a header naming the example operation, then of its input.
	 */
	public static byte[] serializedRequest(String name) throws Exception {
		// The header sets no UUID, only the target application, service and operation.
		DefaultSystemHeader header = new DefaultSystemHeader();
		header.setApplication("sample");
		header.setService("SampleService");
		header.setOperation("greet");
		SampleInput input = new SampleInput();
		input.setName(name);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(request);
		objects.writeObject(header);
		objects.writeObject(input);
		// Closing flushes the object stream, so the byte array holds both objects.
		objects.close();
		return request.toByteArray();
	}

	@Test
	public void serializedRoundTrip() throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The encoding is null because a serialized message carries no text encoding.
		endpoint.doService(new ByteArrayInputStream(serializedRequest("Choi")), out, EndpointMessageType.SERIALIZED_OBJ, null, "127.0.0.1", Locale.ENGLISH, 0);

		ObjectInputStream answer = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
		// The answer is read in the order it was written: the header first, then the output.
		assertEquals("0", ((DefaultSystemHeader) answer.readObject()).getReturnCode());
		assertEquals("Hello, Choi!", ((SampleOutput) answer.readObject()).getGreeting());
	}

	@Test
	public void unknownServiceAnswersWithErrorHeader() throws Throwable {
		String answer = call(FLD_HEADER.replace("SampleService", "NoService   ") + String.format("%-20s%-5s", "Kim", "1"), EndpointMessageType.FLD, "UTF-8");
		assertEquals(207, answer.length());
		// An unknown service gives a header-only answer with return code 1 and the fallback code.
		assertEquals("1BXME39999", answer.substring(116, 127).trim());
	}

	@Test
	public void emptyFieldAnswersWithOperationCode() throws Throwable {
		// An empty name makes greet throw its own exception, so its code and first message reach
		// the JSON header, with return code "1".
		String answer = call("{\"header\": {\"application\": \"sample\", \"service\": \"SampleService\", \"operation\": \"greet\"}, \"input\": {\"name\": \"\"}}", EndpointMessageType.JSON, "UTF-8");
		assertTrue(answer, answer.contains("\"messageCode\" : \"SMPE00001\""));
		assertTrue(answer, answer.contains("\"firstMessage\" : \"The name is required.\""));
		assertTrue(answer, answer.contains("\"returnCode\" : \"1\""));
	}
}
