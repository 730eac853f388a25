package bxm.sample;

import bxm.app.ResolvedMessageException;
import bxm.common.util.StringUtils;
import bxm.container.ServiceExecutor;
import bxm.instance.message.SimpleMessage;

import java.lang.ref.WeakReference;

import javax.servlet.http.HttpSession;

/**
 * The example application's service: the bean "SampleService".
 */
public class SampleService {

	public static final String NAME_REQUIRED = "SMPE00001";

	/**
	 * Greets the input's name count times over; an empty name is refused.
	 */
	public SampleOutput greet(SampleInput input) throws ResolvedMessageException {
		if(!StringUtils.hasText(input.getName())) {
			throw new ResolvedMessageException(NAME_REQUIRED, new SimpleMessage(NAME_REQUIRED, null, "The name is required.", "The input field name is empty."));
		}
		SampleOutput output = new SampleOutput();
		output.setGreeting("Hello, " + input.getName().trim() + "!");
		output.setCount(input.getCount() + 1);
		return output;
	}

	/**
	 * Greets as greet does and, when the web JSON endpoint put a live session into the header's
	 * data container, logs that session in under the input's name.
	 */
	public SampleOutput login(SampleInput input) throws ResolvedMessageException {
		SampleOutput output = greet(input);
		WeakReference<?> sessionRef = (WeakReference<?>) ServiceExecutor.getContextHeader().getDataContainer().get("__HTTP_SESSION__");
		HttpSession session = sessionRef != null ? (HttpSession) sessionRef.get() : null;
		if(session != null) {
			session.setAttribute("__USER_INFO__", input.getName().trim());
		}
		return output;
	}
}
