package bxm.instance;

/**
 * A failure that names its own message code and the arguments of its basic and detail texts.
 */
public interface SystemMessageSupport {
	String getMessageCode();

	Object[] getBasicArguments();

	Object[] getDetailArguments();
}
