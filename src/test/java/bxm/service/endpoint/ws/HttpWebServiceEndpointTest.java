/*
 * Calls the SOAP web service servlet directly with Spring mock requests against a container
 * started through the HTTP context listener. Class setup initializes the listener on a shared mock
 * context and then initializes the servlet on that same context. Class teardown destroys the
 * context again. Each call posts an envelope whose defaultSystemHeader names the application,
 * service and operation, with a sampleInput of the given name and a count of 1. The tests check a
 * normal response, a field error code, and an unknown operation answered with an error header.
 */
package bxm.service.endpoint.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContextEvent;

import bxm.service.endpoint.http.HttpServiceEndpointContextListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class HttpWebServiceEndpointTest {

	/**
	 * Static, so every test in the class shares one context, one container and one servlet.
	 */
	static MockServletContext context = new MockServletContext();
	static HttpServiceEndpointContextListener listener = new HttpServiceEndpointContextListener();
	static HttpWebServiceEndpoint servlet = new HttpWebServiceEndpoint();

	@BeforeClass
	public static void start() throws Exception {
		context.addInitParameter("config-location", "bxm/config/bxm-instance.properties");
		listener.contextInitialized(new ServletContextEvent(context));
		// Runs after contextInitialized, on the same context the listener has just prepared.
		servlet.init(new MockServletConfig(context));
	}

	@AfterClass
	public static void stop() {
		// Destroys the context whose listener started the container in start().
		listener.contextDestroyed(new ServletContextEvent(context));
	}

	private MockHttpServletResponse call(String operation, String name) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/ws/sample/SampleService");
		request.setContentType("text/xml; charset=UTF-8");
		// The operation and name are inserted without XML escaping, so test values must not
		// contain markup characters.
		request.setContent(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<b:Request xmlns:b=\"http://bxm.com\"><defaultSystemHeader><application>sample</application><service>SampleService</service>"
				+ "<operation>" + operation + "</operation></defaultSystemHeader><sampleInput><name>" + name + "</name><count>1</count></sampleInput></b:Request>"
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void answersWithOperationResponse() throws Exception {
		String answer = call("greet", "Kim").getContentAsString();
		assertTrue(answer, answer.contains("<greetResponse>"));
		assertTrue(answer, answer.contains("<returnCode>0</returnCode>"));
		assertTrue(answer, answer.contains("<greeting>Hello, Kim!</greeting>"));
	}

	@Test
	public void emptyFieldAnswersWithOperationCode() throws Exception {
		// An empty name is expected to fail the operation and return its own code, SMPE00001.
		String answer = call("greet", "").getContentAsString();
		assertTrue(answer, answer.contains("<messageCode>SMPE00001</messageCode>"));
	}

	@Test
	public void unknownOperationAnswersWithErrorHeader() throws Exception {
		MockHttpServletResponse response = call("nothing", "Kim");
		// An unknown operation still gets HTTP 200; the failure shows up only in the body, as a
		// <Response> element carrying BXME39999.
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("<Response>"));
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("<messageCode>BXME39999</messageCode>"));
	}
}
