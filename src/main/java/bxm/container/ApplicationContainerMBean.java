package bxm.container;

/**
 * What the platform MBean server shows of a framework instance.
 */
public interface ApplicationContainerMBean {
	String getName();

	String getNodeName();

	String getContainerName();

	String getContextName();

	boolean isImageLogging();
}
