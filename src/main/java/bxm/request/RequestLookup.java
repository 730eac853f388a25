package bxm.request;

import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.request.RequestTrace.MessageType;
import bxm.service.Service;
import bxm.service.ServiceOperation;

/**
 * What every request resolver does once it has read the header: a blank uuid gets a new one, the
 * caller's address goes on the header, and the application, service and operation it names are
 * looked up. A failed lookup is an InvalidRequestMessageException carrying the header.
 */
final class RequestLookup {

	private RequestLookup() {
	}

	static ResolvedRequest lookup(ApplicationContainer container, ContextHeader header, String remoteAddr, MessageType messageType) throws InvalidRequestMessageException {
		if(!StringUtils.hasText(header.getUuid())) {
			header.setUuid(SystemUtils.generateGUID());
		}
		header.setRemoteAddr(remoteAddr);
		try {
			Application application = container.lookupApplication(header.getApplication(), remoteAddr);
			Service service = application.lookupService(header.getService());
			ServiceOperation operation = service.lookupOperation(header.getOperation());
			return new ResolvedRequest(application, service, operation, header, null, messageType);
		} catch(RuntimeException e) {
			throw new InvalidRequestMessageException(e.getMessage(), e, header);
		}
	}

	static Class<?> inputType(ResolvedRequest request) throws InvalidRequestMessageException {
		try {
			return request.application.getClassLoaderRef().getClassLoader().loadClass(request.serviceOperation.getInputTypeName());
		} catch(ClassNotFoundException e) {
			throw new InvalidRequestMessageException(e.getMessage(), e, request.header);
		}
	}
}
