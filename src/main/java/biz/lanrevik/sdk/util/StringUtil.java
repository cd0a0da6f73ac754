/*
 * Null-tolerant text helpers covering emptiness tests, defaults, literal replace and split,
 * character counting, stack trace capture, lenient number and boolean parsing, and XML escaping.
 * Most methods return null for null input instead of throwing. The four number parsers share one
 * helper that turns empty or malformed text into null.
 */
package biz.lanrevik.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

	private StringUtil(){}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean notEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * Only null is replaced by the default, and an empty string is returned unchanged.
	 */
	public static String get(String value, String defValue) {
		return value == null ? defValue : value;
	}

	/**
	 * A null separator puts nothing between the parts.
	 */
	public static String join(String separator, String... parts) {
		return String.join(separator == null ? "" : separator, parts);
	}

	/**
	 * Replaces every occurrence literally, with no regular expression.
	 */
	public static String replace(String text, String search, String replacement) {
		if (text == null) {
			return null;
		}
		return text.replace(search, replacement);
	}

	/**
	 * This does the same literal replacement as replace, so unlike String.replaceAll the search
	 * text is never read as a regular expression.
	 */
	public static String replaceAll(String text, String search, String replacement) {
		return replace(text, search, replacement);
	}

	/**
	 * Splits on the literal separator and keeps empty pieces, so "a=" gives ["a", ""]. An empty
	 * text gives an empty array.
	 */
	public static String[] split(String text, String separator) {
		if (text == null) {
			return null;
		}
		if (text.isEmpty()) {
			return new String[0];
		}
		// Quoting makes separators such as . or | match literally, and the limit -1 keeps the
		// trailing empty pieces that split would otherwise drop.
		return text.split(Pattern.quote(separator), -1);
	}

	public static int countOccurrences(String text, char c) {
		int count = 0;
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == c) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The stack trace as text.
	 */
	public static String toString(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String toString(Object value, String defValue) {
		return value == null ? defValue : value.toString();
	}

	public static Integer toInteger(String value) {
		return toNumber(value, Integer::valueOf);
	}

	public static Long toLong(String value) {
		return toNumber(value, Long::valueOf);
	}

	public static Double toDouble(String value) {
		return toNumber(value, Double::valueOf);
	}

	public static Float toFloat(String value) {
		return toNumber(value, Float::valueOf);
	}

	/**
	 * The number, or null when the text is empty or not a number.
	 */
	private static <T> T toNumber(String value, Function<String, T> parser) {
		try {
			// The parsers throw NumberFormatException for text such as 12a. Surrounding spaces
			// also make Integer and Long fail, while Double and Float trim them first.
			return isEmpty(value) ? null : parser.apply(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Boolean toBoolean(String value) {
		// Empty text gives null, so a caller can tell an absent flag from false. Any other text
		// that is not an affirmative word gives false.
		return isEmpty(value) ? null : BooleanUtils.isTrue(value);
	}

	public static String toXml(String text) {
		return toXml(text, true);
	}

	/**
	 * Escapes &amp;, &lt; and &gt;, and the quotes as well when escapeQuotes.
	 */
	public static String toXml(String text, boolean escapeQuotes) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so that the ampersands of the entities added afterwards
		// are not escaped twice. "a & b < c" becomes "a &amp; b &lt; c".
		String result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		if (escapeQuotes) {
			result = result.replace("\"", "&quot;").replace("'", "&apos;");
		}
		return result;
	}
}
