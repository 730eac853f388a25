package bxm.app;

/**
 * Holds the class loader of an application.
 */
public class ClassLoaderRef {

	private ClassLoader classLoader;

	public ClassLoaderRef(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
