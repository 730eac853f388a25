/*
 * Builds one framework instance from a Properties configuration. The constructor first reads the
 * context name, the header field layout and every "layout." layout, then an optional DataSource.
 * Only after these does it build the listed applications, each of which receives this container.
 * The name getters read the configuration on each call. The instance can be registered on and
 * removed from the platform MBean server, and the package-private close shuts the application
 * contexts.
 */
package bxm.container;

import bxm.app.Application;
import bxm.common.util.StringUtils;
import bxm.request.support.IOmmFieldType;
import bxm.request.support.OmmFieldType;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A framework instance built from its configuration: its names, the classes the endpoints use, the
 * header and data layouts, the image logging DataSource and the deployed applications.
 */
public class ApplicationContainer implements ApplicationContainerMBean {
	private static Logger logger = LoggerFactory.getLogger(ApplicationContainer.class);

	private Properties config;
	private String contextName;
	private DataSource dataSource;
	private Map<String, IOmmFieldType> headerFieldProperties;
	/**
	 * Keyed by the class name that follows "layout." in the property key; each value is an
	 * unmodifiable map in field order.
	 */
	private Map<String, Map<String, IOmmFieldType>> layouts = new HashMap<String, Map<String, IOmmFieldType>>();
	/**
	 * A LinkedHashMap, so applications keep the order in which they are listed in the
	 * "applications" property, and close shuts them down in that order.
	 */
	private Map<String, Application> applications = new LinkedHashMap<String, Application>();
	private ObjectName objectName;

	public ApplicationContainer(Properties config, String defaultContextName, ClassLoader classLoader) {
		this.config = config;
		// A context-name that is null, empty or only blanks falls back to the given default, which
		// may itself be null.
		this.contextName = StringUtils.hasText(config.getProperty("context-name")) ? config.getProperty("context-name") : defaultContextName;
		this.headerFieldProperties = parseFields(config.getProperty("header-fields"));
		for(String key : config.stringPropertyNames()) {
			if(key.startsWith("layout.")) {
				// For example, the key "layout.a.B" with the value "x:3,y:5" gives the map entry
				// "a.B" → {x length 3, y length 5}.
				layouts.put(key.substring("layout.".length()), parseFields(config.getProperty(key)));
			}
		}
		// No DataSource is built unless datasource.url has text, so getDataSoruce can return null;
		// username and password are passed as read, possibly null.
		if(StringUtils.hasText(config.getProperty("datasource.url"))) {
			dataSource = new DriverManagerDataSource(config.getProperty("datasource.url"), config.getProperty("datasource.username"), config.getProperty("datasource.password"));
		}
		// The applications are built last, so that beans created while their contexts refresh can
		// already read this container's header fields, layouts and DataSource.
		String names = config.getProperty("applications", "");
		for(String name : names.split(",")) {
			// Blank entries are skipped, so ",a,, b" deploys "a" and "b"; a repeated name replaces
			// the earlier Application in the map.
			if(StringUtils.hasText(name)) {
				name = name.trim();
				// The config location comes from the property "application.<name>"; if that
				// property is missing, the location is null and the Application constructor fails.
				applications.put(name, new Application(name, this, config.getProperty("application." + name), classLoader));
			}
		}
	}

	/**
	 * "name:length,..." in field order.
	 */
	private static Map<String, IOmmFieldType> parseFields(String fields) {
		Map<String, IOmmFieldType> result = new LinkedHashMap<String, IOmmFieldType>();
		if(StringUtils.hasText(fields)) {
			for(String field : fields.split(",")) {
				// Entries are trimmed but the name and length are not, so "a: 3" fails to parse; a
				// field without ':' throws ArrayIndexOutOfBoundsException, and a non-number throws
				// NumberFormatException.
				String[] pair = field.trim().split(":");
				result.put(pair[0], new OmmFieldType(pair[0], Integer.parseInt(pair[1])));
			}
		}
		// Blank or missing input yields an empty unmodifiable map rather than null.
		return Collections.unmodifiableMap(result);
	}

	public String getName() {
		return config.getProperty("name");
	}

	public String getNodeName() {
		return config.getProperty("node-name");
	}

	public String getContainerName() {
		return config.getProperty("container-name");
	}

	public String getContextName() {
		return contextName;
	}

	public String getRequestHeaderClassName() {
		return config.getProperty("request-header-class");
	}

	public String getRequestResolverClassName() {
		return config.getProperty("request-resolver-class");
	}

	public String getResponseResolverClassName() {
		return config.getProperty("response-resolver-class");
	}

	public String getRequestInterceptorClassName() {
		return config.getProperty("request-interceptor-class");
	}

	public String getRequestTraceClassName() {
		return config.getProperty("request-trace-class");
	}

	public String getExceptionResolverClassName() {
		return config.getProperty("exception-resolver-class");
	}

	public boolean isImageLogging() {
		// A missing property counts as false; the check ignores case, so only a trimmed "true" in
		// any case enables image logging.
		return Boolean.parseBoolean(config.getProperty("image-logging", "false").trim());
	}

	public DataSource getDataSoruce() {
		return dataSource;
	}

	public Map<String, IOmmFieldType> getHeaderFieldProperties() {
		return headerFieldProperties;
	}

	/**
	 * The fixed-length layout of a data class: the key layout.<class name>; empty without it.
	 */
	public Map<String, IOmmFieldType> getLayoutFieldProperties(String className) {
		Map<String, IOmmFieldType> layout = layouts.get(className);
		// An unknown class name returns an immutable empty map, so callers never receive null.
		return layout != null ? layout : Collections.<String, IOmmFieldType>emptyMap();
	}

	public Application lookupApplication(String applicationName, String remoteAddr) {
		Application application = applicationName != null ? applications.get(applicationName) : null;
		if(application == null) {
			throw new IllegalArgumentException("application [" + applicationName + "] requested from [" + remoteAddr + "] is not deployed.");
		}
		return application;
	}

	/**
	 * Registers this instance on the platform MBean server; the infos are the key properties of
	 * its ObjectName.
	 */
	public synchronized void startManagement(Map<String, String> infos) throws Exception {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		for(Map.Entry<String, String> entry : infos.entrySet()) {
			// Entries with a null value are left out of the ObjectName.
			if(entry.getValue() != null) {
				// Values are quoted, so characters such as ',' or '=' do not break the ObjectName
				// syntax.
				properties.put(entry.getKey(), ObjectName.quote(entry.getValue()));
			}
		}
		// An empty key-property table makes this constructor throw MalformedObjectNameException; a
		// second registration under the same name throws from registerMBean.
		objectName = new ObjectName("bxm", properties);
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
		logger.info("framework instance [{}] is registered as [{}].", getName(), objectName);
	}

	public synchronized void stopManagement() {
		// Calling this without a prior successful startManagement, or calling it twice, does
		// nothing.
		if(objectName == null) {
			return;
		}
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
		} catch(Exception e) {
			logger.warn("framework instance [{}] can not be unregistered.", getName(), e);
		}
		// Cleared even when unregistering failed, so a later startManagement can register again.
		objectName = null;
	}

	/**
	 * Closes the application contexts.
	 */
	void close() {
		// Called by ApplicationContainerLoader when the last hold on this instance is released.
		for(Application application : applications.values()) {
			((ConfigurableApplicationContext) application.getLightweightApplicationContext()).close();
		}
	}
}
