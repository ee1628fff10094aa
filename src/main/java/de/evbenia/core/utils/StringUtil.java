package de.evbenia.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringJoiner;

/**
 * Helpers for strings: line separator, UTF-8 conversion and joining.
 */
public class StringUtil {

	/** the line separator of all texts and files */
	public static final String CRLF = "\r\n";

	/**
	 * @param s the text
	 * @return the text encoded in UTF-8
	 */
	public static byte[] toByteArray(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @param data text encoded in UTF-8
	 * @return the decoded text
	 */
	public static String getAsString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * @param items the items
	 * @param sep the separator
	 * @return the items' texts separated by sep; "" for no items
	 */
	public static String join(Object[] items, String sep) {
		return join(Arrays.asList(items), sep);
	}

	/**
	 * @param items the items
	 * @param sep the separator
	 * @return the items' texts separated by sep; "" for no items
	 */
	public static String join(Collection<?> items, String sep) {
		StringJoiner joiner = new StringJoiner(sep);
		for (Object item : items)
			joiner.add(String.valueOf(item));
		return joiner.toString();
	}
}
