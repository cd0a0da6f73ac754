/*
 * Interprets a text flag as true only for a small fixed set of affirmative words.
 */
package biz.lanrevik.sdk.util;

/**
 * Reads yes/no texts.
 */
public final class BooleanUtils {

	private BooleanUtils(){}

	/**
	 * True for "true", "yes", "on" (any case) and "1"; false otherwise and for null.
	 */
	public static boolean isTrue(String value) {
		// Calling equalsIgnoreCase on the literal keeps a null argument from throwing.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
				|| "on".equalsIgnoreCase(value) || "1".equals(value);
	}
}
