/*
 * A Spring bean that answers SOAP messages over HTTP using the @PayloadRoot endpoints of its own
 * application context. When Spring hands it the context, it wires the SOAP message dispatcher with
 * one endpoint mapping over that context, one method endpoint adapter and one exception resolver
 * that turns failures into SOAP faults. It also prepares the HTTP handler adapter with a SAAJ
 * message factory. doService relies on that setup having run first, which Spring does when it
 * creates the bean.
 */
package bxm.context.ws;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.ws.server.EndpointExceptionResolver;
import org.springframework.ws.server.EndpointMapping;
import org.springframework.ws.server.endpoint.adapter.DefaultMethodEndpointAdapter;
import org.springframework.ws.server.endpoint.mapping.PayloadRootAnnotationMethodEndpointMapping;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.SoapMessageDispatcher;
import org.springframework.ws.soap.server.endpoint.SimpleSoapExceptionResolver;
import org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter;

/**
 * A bean of an application context: receives a SOAP message over HTTP and writes the answer of the
 * context's @PayloadRoot endpoints. A failure answers with a SOAP fault.
 */
public class WebServiceMessageDispatcher implements ApplicationContextAware {

	private SoapMessageDispatcher messageDispatcher = new SoapMessageDispatcher();
	private WebServiceMessageReceiverHandlerAdapter handlerAdapter = new WebServiceMessageReceiverHandlerAdapter();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Any setup failure is wrapped in IllegalStateException, which makes the bean's creation,
		// and so the context refresh, fail.
		try {
			PayloadRootAnnotationMethodEndpointMapping endpointMapping = new PayloadRootAnnotationMethodEndpointMapping();
			// The mapping scans this context for @PayloadRoot-annotated endpoint methods.
			endpointMapping.setApplicationContext(applicationContext);
			DefaultMethodEndpointAdapter endpointAdapter = new DefaultMethodEndpointAdapter();
			// afterPropertiesSet installs the default argument resolvers and return-value
			// handlers; without it the adapter cannot call endpoint methods.
			endpointAdapter.afterPropertiesSet();
			messageDispatcher.setEndpointMappings(Collections.<EndpointMapping>singletonList(endpointMapping));
			messageDispatcher.setEndpointAdapters(Collections.<EndpointAdapter>singletonList(endpointAdapter));
			// SimpleSoapExceptionResolver turns an endpoint's exception into a SOAP fault
			// response.
			messageDispatcher.setEndpointExceptionResolvers(Collections.<EndpointExceptionResolver>singletonList(new SimpleSoapExceptionResolver()));

			SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
			// Creates the SAAJ MessageFactory that reads requests and builds responses; it must
			// run before the factory is handed to the adapter.
			messageFactory.afterPropertiesSet();
			handlerAdapter.setMessageFactory(messageFactory);
			handlerAdapter.afterPropertiesSet();
		} catch(Exception e) {
			throw new IllegalStateException("web service message dispatcher can not be prepared.", e);
		}
	}

	public void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The adapter reads the SOAP request from the servlet request, passes it to the dispatcher
		// and writes the response or fault back to the servlet response.
		handlerAdapter.handle(request, response, messageDispatcher);
	}
}
