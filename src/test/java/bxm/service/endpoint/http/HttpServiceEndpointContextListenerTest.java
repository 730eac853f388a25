/*
 * Checks that the servlet context listener shares one application container between web contexts
 * and tears it down only when the owning context goes. The owner context builds the container from
 * a config location and stores it under the "framework-instance" attribute, while a second context
 * that only names the instance gets the same object. JMX registration counts and loader lookups
 * show that the container lives until the owner is destroyed.
 */
package bxm.service.endpoint.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bxm.container.ApplicationContainer;
import bxm.container.ApplicationContainerLoader;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;

import org.apache.ibatis.logging.EsIBatisLogger;
import org.apache.ibatis.logging.LogFactory;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class HttpServiceEndpointContextListenerTest {

	/**
	 * Counts MBeans in the "bxm" domain whose quoted Framework-instance-name is bxm-sample, so 1
	 * and 0 track whether the sample container is registered.
	 */
	private int registered() throws Exception {
		return ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("bxm:Framework-instance-name=\"bxm-sample\",*"), null).size();
	}

	@Test
	public void createAssociateAndRelease() throws Exception {
		MockServletContext owner = new MockServletContext();
		owner.addInitParameter("config-location", "bxm/config/bxm-instance.properties");
		HttpServiceEndpointContextListener ownerListener = new HttpServiceEndpointContextListener();
		ownerListener.contextInitialized(new ServletContextEvent(owner));
		ApplicationContainer container = (ApplicationContainer) owner.getAttribute("framework-instance");
		assertEquals(1, registered());

		MockServletContext other = new MockServletContext();
		// No config-location here, only the instance name, so this context can only attach to the
		// container the owner created.
		other.addInitParameter("Framework-instance-name", container.getName());
		HttpServiceEndpointContextListener otherListener = new HttpServiceEndpointContextListener();
		otherListener.contextInitialized(new ServletContextEvent(other));
		assertSame(container, other.getAttribute("framework-instance"));

		otherListener.contextDestroyed(new ServletContextEvent(other));
		// Destroying the attaching context must leave the owner's registration in place.
		assertEquals(1, registered());
		ApplicationContainerLoader loader = new ApplicationContainerLoader();
		assertSame(container, loader.lookupApplicationContainer(container.getName()));
		// Releases the lookup made just above, before the owner context is destroyed.
		loader.releaseApplicationContainer(container.getName());

		ownerListener.contextDestroyed(new ServletContextEvent(owner));
		assertEquals(0, registered());
		// Once the owner is gone, looking the name up must throw IllegalArgumentException.
		try {
			loader.lookupApplicationContainer(container.getName());
			fail("a released instance is still registered");
		} catch(IllegalArgumentException expected) {
		}
	}

	@Test
	public void myBatisLogsThroughEsIBatisLogger() {
		// Constructing the listener, without initializing it, is expected to be enough to make
		// MyBatis's LogFactory hand out EsIBatisLogger.
		new HttpServiceEndpointContextListener();
		assertTrue(LogFactory.getLog(getClass()) instanceof EsIBatisLogger);
	}
}
