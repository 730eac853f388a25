/*
 * Wraps a named bean and resolves operation names to ServiceOperation objects by reflection. The
 * first public, non-static method with the given name and exactly one parameter is chosen; methods
 * declared on Object are excluded.
 */
package bxm.service;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A service bean; its operations are its public one-argument methods.
 */
public class Service {

	private String serviceName;
	private Object serviceBean;

	public Service(String serviceName, Object serviceBean) {
		this.serviceName = serviceName;
		this.serviceBean = serviceBean;
	}

	public String getServiceName() {
		return serviceName;
	}

	public ServiceOperation lookupOperation(String operationName) {
		// The order of getMethods is unspecified, so when several one-argument overloads share a
		// name, which one is chosen is not determined.
		for(Method method : serviceBean.getClass().getMethods()) {
			if(method.getName().equals(operationName) && method.getParameterTypes().length == 1
					&& !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
				return new ServiceOperation(operationName, serviceBean, method);
			}
		}
		// An unknown name throws an exception rather than returning null.
		throw new IllegalArgumentException("operation [" + operationName + "] is not found in service [" + serviceName + "].");
	}
}
