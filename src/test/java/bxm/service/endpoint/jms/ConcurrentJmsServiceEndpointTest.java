/*
 * Sends fixed-length byte requests to the sample application's JMS endpoint and reads the replies.
 * Class setup loads the container from the sample properties, then connects to its in-JVM ActiveMQ
 * broker. One connection and session are shared by all tests. Each request is the shared header
 * plus a 20-byte name and a 5-byte count, sent to bxm.sample.request. A reply comes back on a
 * temporary queue only when JMSReplyTo is set. The tests cover a normal answer, a non-ASCII name
 * logged unchanged, a missing remote-address property and a missing reply-to.
 */
package bxm.service.endpoint.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;
import bxm.inf.jms.JmsServiceEndpoint;
import bxm.service.endpoint.GenericServiceEndpointTest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Through the example application's listener container on its in-JVM broker.
 */
public class ConcurrentJmsServiceEndpointTest {

	/**
	 * Written over the header's 36 blanks so that this test's transaction log rows can be deleted
	 * and queried by UUID.
	 */
	private static final String UUID = "11111111-2222-3333-4444-555555555555";
	private static ApplicationContainer container;
	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void start() throws Exception {
		container = new ApplicationContainerLoader().lookupApplicationContainer(null, ConcurrentJmsServiceEndpointTest.class.getResource("/bxm/config/bxm-instance.properties"));
		// With create=false, ActiveMQ's vm transport refuses to start a fresh broker, so the test
		// only talks to one that already exists.
		connection = new ActiveMQConnectionFactory("vm://bxm-sample?create=false").createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		connection.close();
		new ApplicationContainerLoader().releaseApplicationContainer(container.getName());
	}

	private String send(String name, boolean remoteAddr) throws Exception {
		// For example, "Kim" becomes "Kim" plus 17 spaces and "3" plus 4 spaces, i.e. 25
		// characters after the header.
		return send((GenericServiceEndpointTest.FLD_HEADER + String.format("%-20s%-5s", name, "3")).getBytes(StandardCharsets.UTF_8), remoteAddr);
	}

	private String send(byte[] body, boolean remoteAddr) throws Exception {
		// A new temporary queue per call keeps replies to different requests apart.
		Queue replies = session.createTemporaryQueue();
		BytesMessage request = session.createBytesMessage();
		request.writeBytes(body);
		if(remoteAddr) {
			// The property is set only on request; the error-header test relies on its absence.
			request.setStringProperty(JmsServiceEndpoint.REMOTE_ADDR_PROPERTYNAME, "127.0.0.1");
		}
		request.setJMSReplyTo(replies);
		session.createProducer(session.createQueue("bxm.sample.request")).send(request);

		MessageConsumer consumer = session.createConsumer(replies);
		// Waits up to 20 seconds; a null result fails with "no reply".
		BytesMessage reply = (BytesMessage) consumer.receive(20000);
		consumer.close();
		assertNotNull("no reply", reply);
		// The endpoint must copy the request's message ID into the reply's correlation ID.
		assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
		byte[] bytes = new byte[(int) reply.getBodyLength()];
		reply.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void answersTheReplyTo() throws Exception {
		String answer = send("Kim", true);
		// Character 116 is the result flag, "0" on success; from 207 on comes the body, a
		// 40-character greeting and a 5-character count of "4".
		assertEquals("0", answer.substring(116, 117));
		assertEquals(String.format("%-40s%-5s", "Hello, Kim!", "4"), answer.substring(207));
	}

	@Test
	public void nonAsciiRequestIsReadAndLoggedWhole() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(container.getDataSoruce());
		jdbc.update("DELETE FROM FRM_TRANILOG WHERE UUID = ?", UUID);
		byte[] request = (GenericServiceEndpointTest.FLD_HEADER.replaceFirst(" {36}", UUID) + String.format("%-19s%-5s", "Kim\u00e9", "3")).getBytes(StandardCharsets.UTF_8);
		assertTrue(send(request, true).contains("Hello, Kim\u00e9!"));
		// The INPUT log row must hold exactly the bytes sent, with nothing truncated or
		// re-encoded.
		assertArrayEquals(request, jdbc.queryForObject("SELECT FIXEDLMSG FROM FRM_TRANILOG WHERE UUID = ? AND PURPOSE = 'INPUT'", byte[].class, UUID));
	}

	@Test
	public void withoutRemoteAddrAnswersWithErrorHeader() throws Exception {
		String answer = send("Kim", false);
		// Exactly 207 characters means the reply carries only a header, with no body.
		assertEquals(207, answer.length());
		// Characters 116 to 126 hold the flag "1" followed by the message code.
		assertEquals("1BXME39999", answer.substring(116, 127).trim());
	}

	@Test
	public void withoutReplyToRunsAndSendsNothingBack() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(container.getDataSoruce());
		jdbc.update("DELETE FROM FRM_TRANILOG WHERE UUID = ?", UUID);
		// Built by hand so that no JMSReplyTo is set.
		BytesMessage request = session.createBytesMessage();
		request.writeBytes((GenericServiceEndpointTest.FLD_HEADER.replaceFirst(" {36}", UUID) + String.format("%-20s%-5s", "Kim", "3")).getBytes(StandardCharsets.UTF_8));
		request.setStringProperty(JmsServiceEndpoint.REMOTE_ADDR_PROPERTYNAME, "127.0.0.1");
		Queue queue = session.createQueue("bxm.sample.request");
		session.createProducer(queue).send(request);
		String rows = "SELECT PURPOSE FROM FRM_TRANILOG WHERE UUID = ? AND FIXEDLMSG IS NOT NULL";
		// With no reply to wait on, polls up to 100 times at 100 ms (about 10 s) until a logged
		// message appears.
		for(int i = 0; i < 100 && jdbc.queryForList(rows, String.class, UUID).isEmpty(); i++) {
			Thread.sleep(100);
		}
		// An empty browse shows that the request was consumed from the queue.
		assertFalse(session.createBrowser(queue).getEnumeration().hasMoreElements());
		// Only the INPUT row carries a message, so no output message was logged.
		assertEquals(Arrays.asList("INPUT"), jdbc.queryForList(rows, String.class, UUID));
	}
}
