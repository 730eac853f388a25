/*
 * Wraps one deployed application around a Spring GenericApplicationContext that is built from an
 * XML resource on the application's own class loader. Its beans are served as Service objects,
 * which are created on first lookup and cached by bean name. The container and the application
 * itself are put into the context before the XML is read, so bean definitions can refer to them.
 * It also holds per-application caches of an object mapper and of one XML marshaller per
 * marshaller type; these are filled through the setters and emptied together by dirtyClear.
 */
package bxm.app;

import bxm.container.ApplicationContainer;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.request.support.IOmmFieldType;
import bxm.service.Service;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * A deployed application: a Spring application context built from its XML, whose beans are its
 * services. The application and its container are registered in that context as the beans
 * "application" and "applicationContainer".
 */
public class Application {
	private static Logger logger = LoggerFactory.getLogger(Application.class);

	private String applicationName;
	private ApplicationContainer container;
	private ClassLoaderRef classLoaderRef;
	private GenericApplicationContext applicationContext;
	/**
	 * Cache of Service wrappers keyed by bean name; a ConcurrentHashMap, so lookups from several
	 * threads need no lock.
	 */
	private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	/**
	 * Volatile, so a mapper set or cleared on one thread is seen by getObjectMapper on others
	 * without taking the lock.
	 */
	private volatile Object objectMapper;
	/**
	 * An EnumMap is not thread-safe, so every access goes through the synchronized getMarshaller,
	 * setMarshaller and dirtyClear.
	 */
	private Map<BxmMarshallerFactory.Marshaller, IBxmMarshaller> marshallers = new EnumMap<BxmMarshallerFactory.Marshaller, IBxmMarshaller>(BxmMarshallerFactory.Marshaller.class);

	public Application(String applicationName, ApplicationContainer container, String configLocation, ClassLoader classLoader) {
		this.applicationName = applicationName;
		this.container = container;
		this.classLoaderRef = new ClassLoaderRef(classLoader);
		applicationContext = new GenericApplicationContext();
		applicationContext.setClassLoader(classLoader);
		// Registered as singletons before the definitions are loaded and the context refreshed, so
		// beans built during refresh can be wired with the application and its container.
		applicationContext.getBeanFactory().registerSingleton("application", this);
		applicationContext.getBeanFactory().registerSingleton("applicationContainer", container);
		// configLocation is resolved on the classpath of the given class loader; a missing or
		// invalid resource throws here, out of the constructor.
		new XmlBeanDefinitionReader(applicationContext).loadBeanDefinitions(new ClassPathResource(configLocation, classLoader));
		// refresh instantiates the non-lazy singleton beans; the context serves no beans until it
		// returns.
		applicationContext.refresh();
		logger.info("application [{}] is deployed from [{}].", applicationName, configLocation);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public ApplicationContainer getApplicationContainer() {
		return container;
	}

	public ClassLoaderRef getClassLoaderRef() {
		return classLoaderRef;
	}

	public ApplicationContext getLightweightApplicationContext() {
		return applicationContext;
	}

	public Map<String, IOmmFieldType> getHeaderFieldProperties() {
		return container.getHeaderFieldProperties();
	}

	/**
	 * A service is a bean of the application context, named by its bean name.
	 */
	public Service lookupService(String serviceName) {
		// A null name skips the cache, because ConcurrentHashMap rejects null keys, and falls
		// through to the not-found error.
		Service service = serviceName != null ? services.get(serviceName) : null;
		if(service == null) {
			if(serviceName == null || !applicationContext.containsBean(serviceName)) {
				throw new IllegalArgumentException("service [" + serviceName + "] is not found in application [" + applicationName + "].");
			}
			// The wrapper holds the bean the context returns for that name; it is cached, so later
			// lookups of the same name reuse it.
			service = new Service(serviceName, applicationContext.getBean(serviceName));
			services.put(serviceName, service);
		}
		return service;
	}

	public Object getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(Object objectMapper) {
		this.objectMapper = objectMapper;
	}

	public synchronized IBxmMarshaller getMarshaller(BxmMarshallerFactory.Marshaller type) {
		return marshallers.get(type);
	}

	public synchronized void setMarshaller(BxmMarshallerFactory.Marshaller type, IBxmMarshaller marshaller) {
		marshallers.put(type, marshaller);
	}

	/**
	 * Drops the cached object mapper and marshallers.
	 */
	public synchronized void dirtyClear() {
		objectMapper = null;
		marshallers.clear();
	}
}
