package de.evbenia.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading files and resources.
 */
public class FileUtil {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 * @param is the stream, may be null
	 * @return the text, or null if there is no stream
	 * @throws IOException if reading fails
	 */
	public static String read(InputStream is) throws IOException {
		if (is == null)
			return null;
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
