/*
 * Tests request tracing into the FRM_TRANILOG table, using the data source of a container that is
 * loaded once for the class. Rows are read back by UUID in sequence order. The tests check that a
 * binary message lands whole in the BINMSG column, and that the asynchronous tracer splits a
 * 2500-character message into rows of 2000 and 500 from its worker. They also check that a
 * container without a data source still answers a request with an error header.
 */
package bxm.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.request.RequestTrace.MessageType;
import bxm.service.endpoint.GenericServiceEndpoint;
import bxm.service.endpoint.GenericServiceEndpointTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class RequestTraceTest {

	private static ApplicationContainer container;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void init() throws Exception {
		// The container comes from the test instance properties; getDataSoruce is the container's
		// method name exactly as spelled.
		container = new ApplicationContainerLoader().lookupApplicationContainer(null, RequestTraceTest.class.getResource("/bxm/config/bxm-instance.properties"));
		jdbc = new JdbcTemplate(container.getDataSoruce());
	}

	@AfterClass
	public static void release() {
		// Releases the container by name so that other test classes can load their own.
		new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
	}

	/**
	 * Builds a request with only a header carrying the UUID, plus the message type; every other
	 * constructor argument stays null.
	 */
	private ResolvedRequest request(String uuid, MessageType type) {
		DefaultSystemHeader header = new DefaultSystemHeader();
		header.setUuid(uuid);
		return new ResolvedRequest(null, null, null, header, null, type);
	}

	private List<Map<String, Object>> rows(String uuid) {
		return jdbc.queryForList("SELECT PURPOSE, MESSAGE_SEQ, MESSAGE, BINMSG FROM FRM_TRANILOG WHERE UUID = ? ORDER BY MESSAGE_SEQ", uuid);
	}

	@Test
	public void binaryIsLoggedInBinaryRow() {
		String uuid = UUID.randomUUID().toString();
		// The bytes include 0 and 0xFF, which are checked to come back unchanged from BINMSG; the
		// MESSAGE column is expected to hold "Na" for a binary row.
		byte[] message = { 0, 1, (byte) 0xFF, 65 };
		assertEquals(true, new DefaultRequestTrace().traceLargeRequestMessage(container.getDataSoruce(), request(uuid, MessageType.BIN), message));
		List<Map<String, Object>> rows = rows(uuid);
		assertEquals(1, rows.size());
		assertArrayEquals(message, (byte[]) rows.get(0).get("BINMSG"));
		assertEquals("Na", rows.get(0).get("MESSAGE").toString());
	}

	@Test
	public void asyncTraceLeavesTheSameRowsFromItsWorker() throws Exception {
		String uuid = UUID.randomUUID().toString();
		StringBuilder message = new StringBuilder();
		// Ten characters are appended per pass, so the loop stops at exactly 2500 characters,
		// which split into rows of 2000 and 500.
		while(message.length() < 2500) {
			message.append("0123456789");
		}
		// The call returns true right away; the rows themselves are written by another thread.
		assertEquals(true, new AsyncRequestTrace().traceRequestMessage(container.getDataSoruce(), request(uuid, MessageType.CHAR), message.toString().getBytes(StandardCharsets.UTF_8)));
		// Polls up to 100 times at 100 ms intervals, about ten seconds, until both rows appear.
		for(int i = 0; i < 100 && rows(uuid).size() < 2; i++) {
			Thread.sleep(100);
		}
		List<Map<String, Object>> rows = rows(uuid);
		assertEquals(2, rows.size());
		assertEquals(2000, rows.get(0).get("MESSAGE").toString().length());
		// Joining the two MESSAGE values in sequence order must rebuild the original text.
		assertEquals(message.toString(), rows.get(0).get("MESSAGE").toString() + rows.get(1).get("MESSAGE"));
	}

	@Test
	public void withoutDataSourceTheOperationDoesNotRun() throws Throwable {
		Properties config = new Properties();
		InputStream in = getClass().getResourceAsStream("/bxm/config/bxm-instance.properties");
		config.load(in);
		in.close();
		// Removing the URL leaves the container without a data source, and the sample application
		// is pointed at a definition that holds only services.
		config.remove("datasource.url");
		config.setProperty("application.sample", "bxm/sample/service-only.xml");
		ApplicationContainer noDataSource = new ApplicationContainer(config, null, getClass().getClassLoader());
		assertNull(noDataSource.getDataSoruce());
		GenericServiceEndpoint endpoint = new GenericServiceEndpoint();
		endpoint.init(noDataSource);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is a 20-character name and a 5-character count after the 207-character header.
		endpoint.doService(new ByteArrayInputStream((GenericServiceEndpointTest.FLD_HEADER + String.format("%-20s%-5s", "Kim", "1")).getBytes(StandardCharsets.UTF_8)),
				out, EndpointMessageType.FLD, "UTF-8", "127.0.0.1", Locale.ENGLISH, 0);
		String answer = new String(out.toByteArray(), StandardCharsets.UTF_8);
		// The answer is exactly the 207-character header, with no body.
		assertEquals(207, answer.length());
		// Offset 116 holds the one-character return code and the ten characters after it hold the
		// message code: here return code 2 and the fallback code BXME39999.
		assertEquals("2BXME39999", answer.substring(116, 127).trim());
	}
}
