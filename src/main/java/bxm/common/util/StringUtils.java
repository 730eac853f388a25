package bxm.common.util;

/**
 * Null-safe checks on strings.
 */
public abstract class StringUtils {

	public static boolean hasLength(String str) {
		return str != null && str.length() > 0;
	}

	public static boolean hasText(String str) {
		return hasLength(str) && str.trim().length() > 0;
	}

	/**
	 * True for a non-empty string of digits only.
	 */
	public static boolean isDigit(String str) {
		if(!hasLength(str)) {
			return false;
		}
		for(int i = 0; i < str.length(); i++) {
			if(!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
