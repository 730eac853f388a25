/*
 * Loads a framework instance's properties from a URL and builds at most one ApplicationContainer
 * per configured name in a static, JVM-wide registry. Each lookup adds one to a per-name hold
 * count; each release takes one away. The release that would drop the count below one removes the
 * instance and closes its application contexts. Every read and write of both maps happens while
 * holding the lock on the containers map.
 */
package bxm.container;

import bxm.common.util.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds framework instances and keeps them in a JVM-wide registry by name. Each lookup holds an
 * instance once and each release lets go once; the last release closes it.
 */
public class ApplicationContainerLoader {
	private static Logger logger = LoggerFactory.getLogger(ApplicationContainerLoader.class);

	private static final Map<String, ApplicationContainer> containers = new HashMap<String, ApplicationContainer>();
	/**
	 * Hold count per instance name; it has a key exactly when containers does.
	 */
	private static final Map<String, Integer> holds = new HashMap<String, Integer>();

	private String deployHome;

	public ApplicationContainerLoader() {
	}

	public ApplicationContainerLoader(String deployHome) {
		this.deployHome = deployHome;
	}

	/**
	 * The context's name is the default context-name when the context is a ServletContext.
	 */
	public ApplicationContainer lookupApplicationContainer(Object context, URL config) throws Exception {
		Properties properties = new Properties();
		InputStream in = config.openStream();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// The instance name is the "name" property; a later configuration with an
		// already-registered name reuses the existing instance, and its own properties are
		// ignored.
		String name = properties.getProperty("name");
		if(!StringUtils.hasText(name)) {
			throw new IllegalArgumentException("the configuration [" + config + "] names no framework instance.");
		}
		synchronized(containers) {
			if(!containers.containsKey(name)) {
				// Only a ServletContext supplies a default context name; any other context object,
				// including null, gives null.
				String contextName = context instanceof ServletContext ? ((ServletContext) context).getServletContextName() : null;
				// Built with the calling thread's context class loader, which is then used for
				// every application's context and resources.
				containers.put(name, new ApplicationContainer(properties, contextName, Thread.currentThread().getContextClassLoader()));
				// Starts at zero, so the hold taken by the lookup below leaves a freshly built
				// instance at one.
				holds.put(name, 0);
				logger.info("framework instance [{}] is built from [{}] with deploy home [{}].", new Object[]{name, config, deployHome});
			}
			// Reentrant: this thread already holds the containers lock, so the nested synchronized
			// block proceeds without waiting.
			return lookupApplicationContainer(name);
		}
	}

	public ApplicationContainer lookupApplicationContainer(String name) {
		synchronized(containers) {
			ApplicationContainer container = containers.get(name);
			if(container == null) {
				throw new IllegalArgumentException("framework instance [" + name + "] is not found.");
			}
			// For example, two lookups of a built instance bring its count from 0 to 2.
			holds.put(name, holds.get(name) + 1);
			return container;
		}
	}

	public void releaseApplicationContainer(String name) {
		synchronized(containers) {
			Integer count = holds.get(name);
			// An unknown or already-closed name is ignored.
			if(count == null) {
				return;
			}
			// With two holds, a release leaves one; the next release closes the instance.
			if(count > 1) {
				holds.put(name, count - 1);
				return;
			}
			holds.remove(name);
			containers.remove(name).close();
			logger.info("framework instance [{}] is closed.", name);
		}
	}
}
