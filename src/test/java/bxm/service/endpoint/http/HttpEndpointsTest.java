/*
 * Runs the HTTP servlets end to end against mock servlet objects. A context listener, initialized
 * once from context parameters, sets up the framework; each test then creates a servlet,
 * initializes it and posts one body. Besides XML, JSON, fixed-length, serialized and test-JSON
 * round trips, the tests check the trace rows logged for JSON and fixed-length traffic. They also
 * check the web JSON login interceptor: the login path answers, a login session lets other paths
 * through, and without one the status is 9876 and nothing is logged.
 */
package bxm.service.endpoint.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.container.ApplicationContainer;
import bxm.request.DefaultSystemHeader;
import bxm.sample.SampleOutput;
import bxm.service.endpoint.GenericServiceEndpointTest;
import bxm.service.endpoint.http.test.TestJsonDataHttpServiceEndpoint;
import bxm.service.web.endpoint.WebJsonDataHttpServiceEndpoint;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The servlets as the listener sets them up, one request each.
 */
public class HttpEndpointsTest {

	/**
	 * Other tests insert a uuid into the header by replacing its opening text, and add a top-level
	 * pad field by replacing the closing two braces.
	 */
	static final String JSON_REQUEST = "{\"header\": {\"application\": \"sample\", \"service\": \"SampleService\", \"operation\": \"greet\"}, \"input\": {\"name\": \"Kim\", \"count\": 1}}";

	/**
	 * Shared by all tests; the listener leaves the container in it under framework-instance, and
	 * rows reads it from there.
	 */
	static MockServletContext context = new MockServletContext();
	static HttpServiceEndpointContextListener listener = new HttpServiceEndpointContextListener();

	@BeforeClass
	public static void start() {
		// The listener reads these: the configuration location, the interceptor class the web JSON
		// tests exercise, and the login redirection URL.
		context.addInitParameter("config-location", "bxm/config/bxm-instance.properties");
		context.addInitParameter("endpoint-interceptor", "bxm.service.web.endpoint.interceptor.WebJsonEndpointLoginInterceptor");
		context.addInitParameter("login-redirection-url", "/webjson/login");
		// Must run before any servlet is initialized, since the servlets are built against this
		// context.
		listener.contextInitialized(new ServletContextEvent(context));
	}

	@AfterClass
	public static void stop() {
		// Destroying the context lets the listener release what it set up.
		listener.contextDestroyed(new ServletContextEvent(context));
	}

	static MockHttpServletResponse call(HttpServlet servlet, MockServletConfig config, String path, byte[] body) throws Exception {
		return call(servlet, config, path, body, null);
	}

	/**
	 * Each call initializes the servlet again with the given config, then posts the body. The
	 * servlet path is set to the request path, so the path decides the route; the session may be
	 * null.
	 */
	static MockHttpServletResponse call(HttpServlet servlet, MockServletConfig config, String path, byte[] body, HttpSession session) throws Exception {
		servlet.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", path);
		request.setServletPath(path);
		request.setSession(session);
		request.setContent(body);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	static MockHttpServletResponse call(HttpServlet servlet, String path, String body) throws Exception {
		// The short form uses a config without parameters and the UTF-8 bytes of the body.
		return call(servlet, new MockServletConfig(context), path, body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void xml() throws Exception {
		String answer = call(new HttpServiceEndpoint(), "/xml", "<request><header><application>sample</application><service>SampleService</service><operation>greet</operation></header>"
				+ "<sampleInput><name>Kim</name><count>1</count></sampleInput></request>").getContentAsString();
		assertTrue(answer, answer.contains("<greeting>Hello, Kim!</greeting>"));
	}

	@Test
	public void malformedXmlAnswersWithErrorHeader() throws Exception {
		// Even an unparsable body gets an XML answer whose root is Response and whose header
		// carries return code 1 and the fallback code.
		String answer = call(new HttpServiceEndpoint(), "/xml", "<oops").getContentAsString();
		assertTrue(answer, answer.contains("<Response><defaultSystemHeader><returnCode>1</returnCode><messageCode>BXME39999</messageCode>"));
	}

	private List<Map<String, Object>> rows(String uuid) {
		ApplicationContainer container = (ApplicationContainer) context.getAttribute("framework-instance");
		// Rows are sorted by PURPOSE and then by sequence, so INPUT rows come before OUTPUT rows.
		return new JdbcTemplate(container.getDataSoruce()).queryForList("SELECT PURPOSE, MESSAGE_SEQ, MESSAGE, FIXEDLMSG FROM FRM_TRANILOG WHERE UUID = ? ORDER BY PURPOSE, MESSAGE_SEQ", uuid);
	}

	@Test
	public void longJsonIsLoggedInMessageChunks() throws Exception {
		String uuid = UUID.randomUUID().toString();
		StringBuilder pad = new StringBuilder();
		// Padding adds eight characters per pass and stops at 2104, which makes the request long
		// enough to need two INPUT rows.
		while(pad.length() < 2100) {
			pad.append("padding ");
		}
		// The uuid goes into the header so the rows can be found by it; the pad becomes a
		// top-level field after input.
		String request = JSON_REQUEST.replace("{\"application\"", "{\"uuid\": \"" + uuid + "\", \"application\"").replace("}}", "}, \"pad\": \"" + pad + "\"}");
		call(new JsonDataHttpServiceEndpoint(), "/json", request);
		List<Map<String, Object>> rows = rows(uuid);
		assertEquals(3, rows.size());
		assertEquals("INPUT", rows.get(0).get("PURPOSE"));
		assertEquals(1, rows.get(0).get("MESSAGE_SEQ"));
		// Joining the two INPUT rows in sequence order must give back the exact request.
		assertEquals(request, rows.get(0).get("MESSAGE").toString() + rows.get(1).get("MESSAGE"));
		assertEquals(2, rows.get(1).get("MESSAGE_SEQ"));
		assertEquals("OUTPUT", rows.get(2).get("PURPOSE"));
		// The single OUTPUT row holds the JSON answer text.
		assertTrue(rows.get(2).get("MESSAGE").toString().contains("Hello, Kim!"));
	}

	@Test
	public void fixedLengthIsLoggedInFixedLengthRows() throws Exception {
		String uuid = UUID.randomUUID().toString();
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter("encoding", "UTF-8");
		// The UUID takes the place of the header's 36 blank leading characters, so the rows can be
		// found by it.
		String request = uuid + GenericServiceEndpointTest.FLD_HEADER.substring(36) + String.format("%-20s%-5s", "Kim", "1");
		call(new FixedLengthDataHttpServiceEndpoint(), config, "/fld", request.getBytes(StandardCharsets.UTF_8));
		List<Map<String, Object>> rows = rows(uuid);
		assertEquals(2, rows.size());
		// Fixed-length traffic is logged as raw bytes in FIXEDLMSG: one row for the request, then
		// one for the answer.
		assertEquals(request, new String((byte[]) rows.get(0).get("FIXEDLMSG"), StandardCharsets.UTF_8));
		// The answer ends with the greeting padded to 40 characters and the count 2 padded to 5.
		assertTrue(new String((byte[]) rows.get(1).get("FIXEDLMSG"), StandardCharsets.UTF_8).endsWith("Hello, Kim!                             2    "));
	}

	@Test
	public void json() throws Exception {
		String answer = call(new JsonDataHttpServiceEndpoint(), "/json", JSON_REQUEST).getContentAsString();
		assertTrue(answer, answer.contains("\"greeting\" : \"Hello, Kim!\""));
	}

	@Test
	public void fixedLength() throws Exception {
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter("encoding", "UTF-8");
		String request = GenericServiceEndpointTest.FLD_HEADER + String.format("%-20s%-5s", "Kim", "1");
		String answer = call(new FixedLengthDataHttpServiceEndpoint(), config, "/fld", request.getBytes(StandardCharsets.UTF_8)).getContentAsString();
		// The body begins right after the 207-character header.
		assertEquals(String.format("%-40s%-5s", "Hello, Kim!", "2"), answer.substring(207));
	}

	@Test
	public void serialized() throws Exception {
		// This servlet needs no encoding parameter, and the body is the same serialized header and
		// input used in GenericServiceEndpointTest.
		MockHttpServletResponse response = call(new SerializedHttpServiceEndpoint(), new MockServletConfig(context), "/serialized", GenericServiceEndpointTest.serializedRequest("Kim"));
		ObjectInputStream answer = new ObjectInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals("0", ((DefaultSystemHeader) answer.readObject()).getReturnCode());
		assertEquals("Hello, Kim!", ((SampleOutput) answer.readObject()).getGreeting());
	}

	@Test
	public void testJson() throws Exception {
		String answer = call(new TestJsonDataHttpServiceEndpoint(), "/testjson", JSON_REQUEST).getContentAsString();
		// The test JSON endpoint indents by two spaces across lines. A second call with an empty
		// name returns a header echoing the application along with the operation's code.
		assertTrue(answer, answer.contains("\"SampleOutput\" : {\n  \"greeting\" : \"Hello, Kim!\""));
		answer = call(new TestJsonDataHttpServiceEndpoint(), "/testjson", JSON_REQUEST.replace("Kim", "")).getContentAsString();
		assertTrue(answer, answer.contains("\"application\" : \"sample\"") && answer.contains("\"messageCode\" : \"SMPE00001\""));
	}

	@Test
	public void webJsonServesLoginPath() throws Exception {
		// The path configured as login-redirection-url answers with status 200 without any
		// session.
		MockHttpServletResponse response = call(new WebJsonDataHttpServiceEndpoint(), "/webjson/login", JSON_REQUEST);
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"greeting\" : \"Hello, Kim!\""));
	}

	@Test
	public void webJsonLoginServesTheSessionsOtherPaths() throws Exception {
		MockHttpSession session = new MockHttpSession(context);
		// Calling login instead of greet makes SampleService store the user in the session; the
		// later greet call on the same session then succeeds.
		byte[] login = JSON_REQUEST.replace("\"greet\"", "\"login\"").getBytes(StandardCharsets.UTF_8);
		call(new WebJsonDataHttpServiceEndpoint(), new MockServletConfig(context), "/webjson/login", login, session);
		MockHttpServletResponse response = call(new WebJsonDataHttpServiceEndpoint(), new MockServletConfig(context), "/webjson/greet", JSON_REQUEST.getBytes(StandardCharsets.UTF_8), session);
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"greeting\" : \"Hello, Kim!\""));
	}

	@Test
	public void webJsonWithoutLoginAnswers9876() throws Exception {
		String uuid = UUID.randomUUID().toString();
		String request = JSON_REQUEST.replace("{\"application\"", "{\"uuid\": \"" + uuid + "\", \"application\"");
		// Without a login session the answer status is 9876, whether the login URL is set or
		// empty.
		assertEquals(9876, call(new WebJsonDataHttpServiceEndpoint(), "/webjson/greet", request).getStatus());
		// The parameter is restored in finally, so later tests see the original login URL.
		context.addInitParameter("login-redirection-url", "");
		try {
			assertEquals(9876, call(new WebJsonDataHttpServiceEndpoint(), "/webjson/greet", request).getStatus());
		} finally {
			context.addInitParameter("login-redirection-url", "/webjson/login");
		}
		// Refused requests leave no trace rows under their UUID.
		assertTrue(rows(uuid).isEmpty());
	}
}
