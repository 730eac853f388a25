package bxm.common.util;

public abstract class ClassUtils {

	/**
	 * The class name without its package; "a.b.Outer$Inner" gives "Outer.Inner".
	 */
	public static String getShortName(Class<?> clazz) {
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
	}
}
