package bxm.sample;

import bxm.app.ResolvedMessageException;
import bxm.common.util.StringUtils;
import bxm.instance.message.SimpleMessage;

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
}
