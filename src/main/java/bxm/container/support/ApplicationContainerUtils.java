/*
 * Static holder for the deployment's single framework instance; it returns null until something
 * sets it.
 */
package bxm.container.support;

import bxm.container.ApplicationContainer;

/**
 * Holds the framework instance of this deployment.
 */
public abstract class ApplicationContainerUtils {

	/**
	 * Volatile, so a container set on one thread is visible to reads on any other.
	 */
	private static volatile ApplicationContainer applicationContainer;

	public static void setApplicationContainer(ApplicationContainer container) {
		applicationContainer = container;
	}

	public static ApplicationContainer getApplicationContainer() {
		return applicationContainer;
	}
}
