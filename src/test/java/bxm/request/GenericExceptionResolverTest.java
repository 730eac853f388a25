/*
 * Checks how GenericExceptionResolver maps failures to message codes. Each case resolves one
 * throwable onto a fresh English header and inspects the code, the first message and the detail
 * message. The cases are an exception carrying its own code, an SQL error two causes deep, a
 * missing MyBatis statement id, a missing class as the cause, and the fallback code for anything
 * else.
 */
package bxm.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.service.endpoint.EndpointLimitExceededException;

import java.sql.SQLException;
import java.util.Locale;

import org.junit.Test;

public class GenericExceptionResolverTest {

	/**
	 * Every case also asserts that the header is marked processed; that flag is what lets
	 * ResolvedResponse skip resolving again.
	 */
	private DefaultSystemHeader resolve(Throwable th) {
		DefaultSystemHeader header = new DefaultSystemHeader();
		header.setLocale(Locale.ENGLISH);
		new GenericExceptionResolver().resolveExceptionMessages(header, th);
		assertTrue(header.isErrorMessageProcessed());
		return header;
	}

	@Test
	public void systemMessageSupportUsesItsOwnCode() {
		DefaultSystemHeader header = resolve(new EndpointLimitExceededException("too many", 20));
		assertEquals("BXME30009", header.getMessageCode());
		// The limit of 20 given to the exception must appear in the message text.
		assertTrue(header.getFirstMessage(), header.getFirstMessage().contains("20"));
		assertTrue(header.getTraceMessage().contains("EndpointLimitExceededException"));
	}

	@Test
	public void sqlRootCause() {
		// Through two wrapping exceptions, the vendor code 942 must still reach the first message
		// and the SQL text must become the detail.
		DefaultSystemHeader header = resolve(new RuntimeException(new IllegalStateException(new SQLException("table missing", "42S02", 942))));
		assertEquals("BXME30012", header.getMessageCode());
		assertTrue(header.getFirstMessage(), header.getFirstMessage().contains("942"));
		assertEquals("table missing", header.getFirstDetailMessage());
	}

	@Test
	public void missingMyBatisStatement() {
		// The message is the resolver's own prefix followed by a statement id, and that id must be
		// echoed in the first message.
		DefaultSystemHeader header = resolve(new IllegalArgumentException(GenericExceptionResolver.EC_NO_SUCH_QUERY_ID_ERROR_MSG_PREFIX + " sample.select"));
		assertEquals("BXME30016", header.getMessageCode());
		assertTrue(header.getFirstMessage(), header.getFirstMessage().contains(" sample.select"));
	}

	@Test
	public void classNotFoundCause() {
		DefaultSystemHeader header = resolve(new RuntimeException(new ClassNotFoundException("a.Missing")));
		assertEquals("BXME30018", header.getMessageCode());
		assertTrue(header.getFirstDetailMessage(), header.getFirstDetailMessage().contains("a.Missing"));
	}

	@Test
	public void anyOtherFailure() {
		// The unchecked case checks only the detail message; the checked case checks the fallback
		// code as well.
		assertEquals("boom", resolve(new IllegalStateException("boom")).getFirstDetailMessage());
		DefaultSystemHeader header = resolve(new Exception("checked"));
		assertEquals("BXME39999", header.getMessageCode());
		assertEquals("checked", header.getFirstDetailMessage());
	}
}
