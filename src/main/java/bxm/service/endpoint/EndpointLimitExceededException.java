/*
 * Unchecked exception that carries a numeric limit and reports itself through SystemMessageSupport
 * with the fixed code BXME30009. The limit is its only basic argument, so a resolver handling
 * SystemMessageSupport can put that number into the message text.
 */
package bxm.service.endpoint;

import bxm.instance.SystemMessageSupport;

public class EndpointLimitExceededException extends RuntimeException implements SystemMessageSupport {
	private static final long serialVersionUID = -4662499476615527868L;
	
	private static final String MESSAGE_CODE = "BXME30009";
	
	private long limit;
	
    public EndpointLimitExceededException(String message, long limit) {
        this(message, limit, null);
    }

    public EndpointLimitExceededException(String message, long limit, Throwable cause) {
        super(message, cause);
        this.limit = limit;
    }

    @Override
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    public Object[] getResolveArguments() {
    	return new Object[] {limit};
    }

	@Override
	public Object[] getBasicArguments() {
		return new Object[] {limit};
	}

	/**
	 * No detail arguments, so the detail text has nothing substituted into it.
	 */
	@Override
	public Object[] getDetailArguments() {
		return new Object[] {};
	}
}
