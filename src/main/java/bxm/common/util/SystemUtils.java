/*
 * Generates a random version-4 UUID string to serve as a unique identifier.
 */
package bxm.common.util;

import java.util.UUID;

public abstract class SystemUtils {

	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
