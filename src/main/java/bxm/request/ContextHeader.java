package bxm.request;

import bxm.instance.message.Message;

import java.util.Locale;
import java.util.Map;

/**
 * The system header of a request and its answer.
 */
public interface ContextHeader {
	String getUuid();
	void setUuid(String uuid);

	String getTransactionCode();
	void setTransactionCode(String transactionCode);

	String getApplication();
	void setApplication(String application);

	String getService();
	void setService(String service);

	String getOperation();
	void setOperation(String operation);

	Locale getLocale();
	void setLocale(Locale locale);

	String getRemoteAddr();
	void setRemoteAddr(String remoteAddr);

	String getUserId();
	void setUserId(String userId);

	String getReturnCode();
	void setReturnCode(String returnCode);

	String getMessageCode();
	void setMessageCode(String messageCode);

	String getFirstMessage();
	void setFirstMessage(String firstMessage);

	String getFirstDetailMessage();
	void setFirstDetailMessage(String firstDetailMessage);

	String getTraceMessage();
	void setTraceMessage(String traceMessage);

	boolean isErrorMessageProcessed();
	void setErrorMessageProcessed(boolean errorMessageProcessed);

	/**
	 * Returns false when the header keeps no message list; the caller then sets the code and
	 * texts itself.
	 */
	boolean addMessage(Message message);

	Map<String, Object> getDataContainer();
}
