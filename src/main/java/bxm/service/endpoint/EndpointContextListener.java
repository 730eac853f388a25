/*
 * Helpers for describing the running framework instance, most importantly finding the server name
 * on whatever application server hosts it. getServerName tries a system property, then reflective
 * lookups on server-specific classes, then more system properties. getContextInfos packs that name
 * with process, context and instance names into an ordered map. Loading the class also redirects
 * MyBatis logging once, in its static initializer.
 */
package bxm.service.endpoint;

import bxm.common.util.StringUtils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.ibatis.logging.EsIBatisLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EndpointContextListener {
	private static Logger logger = LoggerFactory.getLogger(EndpointContextListener.class);

	public static final String CONFIG_LOCATION = "config-location";
	public static final String FRAMEWORK_INSTANCE = "framework-instance";
    public static final String ASSOCIATED = "associated-instance";
    
	public static final String JOB_RUNNER = "jobRunner";
	public static final String OBJECTNAME_PROPS = "objectNameProps";
    
	public static final String FRAMEWORK_INSTANCE_NAME = "Framework-instance-name";
	public static final String TYPE_NAME = "Type";
	public static final String CONTAINER_NAME = "Container";
	public static final String CONTEXT_NAME = "Context";
	public static final String PROCESS_NAME = "Runtime";

	/**
	 * Its static container field is queried first; the fallback classes are tried only if that
	 * lookup throws.
	 */
	public static final String ENGINE_PROP_CLASSNAME = "jeus.server.enginecontainer.EngineContainer";
	public static final String ENDPOINT_INTERCEPTOR = "endpoint-interceptor";

	public static final List<String> ENGINE_PROP_FALLBACK_CLASSNAMES;

	static {
		// SERVER_NAME 조회를 위한 Fallback Class 이름 List를 구성한다.
		ENGINE_PROP_FALLBACK_CLASSNAMES = new ArrayList<String>();
		ENGINE_PROP_FALLBACK_CLASSNAMES.add("com.ibm.websphere.runtime.ServerName");
		ENGINE_PROP_FALLBACK_CLASSNAMES.add("jeus.server.JeusEnvironment");

		// Make MyBatis log through EsIBatisLogger.
		try {
			// Sets the private static logConstructor field of MyBatis's LogFactory to
			// EsIBatisLogger's Class constructor; the instance argument to Field.set is ignored
			// for a static field. Any failure is only logged, so class initialization still
			// completes.
			Class<?> fc = Thread.currentThread()
					.getContextClassLoader()
					.loadClass("org.apache.ibatis.logging.LogFactory");
			Field field = fc.getDeclaredField("logConstructor");
			field.setAccessible(true);
			field.set(fc, EsIBatisLogger.class.getConstructor(Class.class));
		} catch (Throwable th) {
			logger.error(th.getMessage(), th);
		}
	}

	/**
	 * Lookup order: "bxm.instance.name", the engine container, each fallback class, then
	 * "weblogic.Name" and "server.Name"; the result is null when none yields text.
	 */
	public static String getServerName() {
		String svrName = System.getProperty("bxm.instance.name");

		if (StringUtils.hasText(svrName)) {
			return svrName;
		}

		try {
			Class<?> clazz = Thread.currentThread()
					.getContextClassLoader()
					.loadClass(ENGINE_PROP_CLASSNAME);
			Field containerField = clazz.getDeclaredField("container");
			Object container = clazz.cast(containerField.get(null));

			Method lookupMethod = container.getClass()
					.getDeclaredMethod("getEngineContainerName");
			Object result = lookupMethod.invoke(container);

			logger.debug(result + "");
			// A null name here skips the fallback classes entirely, since those run only when an
			// exception was thrown, and goes on to the system properties.
			if (result != null) {
				return result.toString();
			}
		} catch (Exception e) {
			// For each class, getFullName is tried first and then getCurrentServerName; every
			// failure is swallowed so the next candidate gets its turn.
			for (String clsName : ENGINE_PROP_FALLBACK_CLASSNAMES) {
				try {
					Class<?> clazz = Thread.currentThread()
							.getContextClassLoader()
							.loadClass(clsName);

					Method md = clazz.getDeclaredMethod("getFullName");
					if (md != null) {
						Object result = md.invoke(clazz);
						logger.debug(result + "");
						if (result != null) {
							svrName = result.toString();
							// Backslashes become underscores, so "cell\node\srv" gives
							// "cell_node_srv".
							svrName = svrName.replace('\\', '_');
							return svrName;
						}
					}
				} catch (Throwable th) {
				}

				try {
					Class<?> clazz = Thread.currentThread()
							.getContextClassLoader()
							.loadClass(clsName);

					Method md = clazz.getDeclaredMethod("getCurrentServerName");
					if (md != null) {
						Object result = md.invoke(clazz);
						logger.debug(result + "");
						if (result != null) {
							return result.toString();
						}
					}
				} catch (Throwable th) {
				}
			}
		}

		svrName = System.getProperty("weblogic.Name");
		if (!StringUtils.hasText(svrName)) {
			svrName = System.getProperty("server.Name");
		}
		return svrName;
	}

	/**
	 * The LinkedHashMap keeps insertion order Type, Runtime, Container, Context,
	 * Framework-instance-name. Container is left out when no name can be found, Context is added
	 * only for a ServletContext, and the instance name is stored even when null.
	 */
	public static synchronized Map<String, String> getContextInfos(Object context, String instanceName, String containerName) {
		Map<String, String> contextInfos = new LinkedHashMap<String, String>();
		
		contextInfos.put(TYPE_NAME, "Framework");
		String pname = ManagementFactory.getRuntimeMXBean().getName();
		contextInfos.put(PROCESS_NAME, pname);
		if (!StringUtils.hasText(containerName)) {
			containerName = getServerName();
		}
		if (StringUtils.hasText(containerName)) {
			contextInfos.put(CONTAINER_NAME, containerName);
		}
		if (context instanceof ServletContext) {
			ServletContext servletContext = (ServletContext)context;
			String contextName = servletContext.getServletContextName();
			contextInfos.put(CONTEXT_NAME, contextName);
		}
		contextInfos.put(FRAMEWORK_INSTANCE_NAME, instanceName);
		return contextInfos;
	}
	
}
