package bxm.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public one-argument method of a service bean.
 */
public class ServiceOperation {

	private String operationName;
	private Object serviceBean;
	private Method method;

	public ServiceOperation(String operationName, Object serviceBean, Method method) {
		this.operationName = operationName;
		this.serviceBean = serviceBean;
		this.method = method;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getInputTypeName() {
		return method.getParameterTypes()[0].getName();
	}

	/**
	 * Runs the operation; its own failure is thrown as it is.
	 */
	public Object invoke(Object input) throws Throwable {
		try {
			return method.invoke(serviceBean, input);
		} catch(InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
