package de.evbenia.core.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.UnaryOperator;

import de.evbenia.core.logging.I18NMessages;

/**
 * Helpers for dates: time zone offset, the default format of the current
 * language, and the conversion between Java patterns and the editor notation.
 * <p>
 * The editor notation knows the letters D (day), M (month), Y (year), h (hour
 * 0-23), m (minute) and s (second); any other letter is literal text.
 */
public class DateUtil {

	private static final String EDITOR_LETTERS = "DMYhms";
	private static final String JAVA_LETTERS = "dMyHms";

	/**
	 * @return the start of the current day
	 */
	public static Date today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * @param time an instant in milliseconds since 1970
	 * @return the offset of the default time zone from UTC at that instant, DST included
	 */
	public static long getOffset(long time) {
		return TimeZone.getDefault().getOffset(time);
	}

	/**
	 * @return the Java pattern of the default date format: the short date
	 *         pattern of the current language with one letter per field, e.g. "d.M.y"
	 */
	public static String getDefaultPattern() {
		Locale locale = new Locale(I18NMessages.language != null ? I18NMessages.language : "de");
		String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
		return mapFields(pattern, run -> run.substring(0, 1));
	}

	/**
	 * @return a new format with the default pattern
	 */
	public static SimpleDateFormat getDefaultFormat() {
		return new SimpleDateFormat(getDefaultPattern());
	}

	/**
	 * @return the default pattern in editor notation, e.g. "D.M.Y"
	 */
	public static String getDefaultPatternString() {
		return adaptPatternForEditor(getDefaultPattern());
	}

	/**
	 * @param pattern a pattern in editor notation, may be null or empty
	 * @return whether the pattern means the default format
	 */
	public static boolean isDefaultFormat(String pattern) {
		return pattern == null || pattern.trim().isEmpty() || pattern.equals(getDefaultPatternString());
	}

	/**
	 * @param javaPattern a pattern of {@link SimpleDateFormat}
	 * @return the pattern in editor notation; quoted text is kept as it is
	 */
	public static String adaptPatternForEditor(String javaPattern) {
		return mapFields(javaPattern, run -> translate(run, JAVA_LETTERS, EDITOR_LETTERS));
	}

	/**
	 * Converts a pattern in editor notation to a Java pattern. Letters that are
	 * not editor letters are quoted, together with the separators that follow
	 * them; an unclosed quote is closed and adjacent literal parts are merged.
	 * @param editorPattern the pattern in editor notation
	 * @return the pattern for {@link SimpleDateFormat}
	 */
	public static String validatePattern(String editorPattern) {
		StringBuilder result = new StringBuilder();
		StringBuilder literal = null;
		int i = 0;
		while (i < editorPattern.length()) {
			char c = editorPattern.charAt(i);
			if (EDITOR_LETTERS.indexOf(c) >= 0) {
				if (literal != null) {
					result.append('\'').append(literal.toString().replace("'", "''")).append('\'');
					literal = null;
				}
				int end = i;
				while (end < editorPattern.length() && editorPattern.charAt(end) == c)
					end++;
				result.append(translate(editorPattern.substring(i, end), EDITOR_LETTERS, JAVA_LETTERS));
				i = end;
			} else if (c == '\'') {
				if (literal == null)
					literal = new StringBuilder();
				i++;
				while (i < editorPattern.length()) {
					if (editorPattern.charAt(i) == '\'') {
						if (!editorPattern.startsWith("''", i))
							break;
						i++;
					}
					literal.append(editorPattern.charAt(i++));
				}
				i++;
			} else if (literal != null || Character.isLetter(c)) {
				if (literal == null)
					literal = new StringBuilder();
				literal.append(c);
				i++;
			} else {
				result.append(c);
				i++;
			}
		}
		if (literal != null)
			result.append('\'').append(literal.toString().replace("'", "''")).append('\'');
		return result.toString();
	}

	/**
	 * Parses a date. A text without a year, such as "15.4.", means that day of
	 * the current year.
	 * @param format the format; null means the default format
	 * @param text the text
	 * @return the date
	 * @throws ParseException if the text does not fit the format
	 */
	public static Date parse(SimpleDateFormat format, String text) throws ParseException {
		if (format == null)
			format = getDefaultFormat();
		try {
			return format.parse(text);
		} catch (ParseException ex) {
			// drop the unquoted year field together with its separators
			String marked = mapFields(format.toPattern(), run -> run.charAt(0) == 'y' ? "\0" : run);
			String noYear = marked.replaceAll("^\0[^\\p{Alpha}'\0]*|[^\\p{Alpha}'\0]*\0", "");
			if (noYear.equals(marked))
				throw ex;
			SimpleDateFormat noYearFormat = (SimpleDateFormat) format.clone();
			// parse with the current year in front, so that 29 February stays in a leap year
			noYearFormat.applyPattern("yyyy|" + noYear);
			int year = Calendar.getInstance(format.getTimeZone()).get(Calendar.YEAR);
			return noYearFormat.parse(year + "|" + text);
		}
	}

	/**
	 * Applies the mapper to each run of equal unquoted letters of a Java pattern.
	 */
	private static String mapFields(String javaPattern, UnaryOperator<String> mapper) {
		StringBuilder result = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < javaPattern.length()) {
			char c = javaPattern.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			if (quoted || !isAsciiLetter(c)) {
				result.append(c);
				i++;
				continue;
			}
			int end = i;
			while (end < javaPattern.length() && javaPattern.charAt(end) == c)
				end++;
			result.append(mapper.apply(javaPattern.substring(i, end)));
			i = end;
		}
		return result.toString();
	}

	private static boolean isAsciiLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static String translate(String run, String from, String to) {
		int index = from.indexOf(run.charAt(0));
		return index < 0 ? run : run.replace(from.charAt(index), to.charAt(index));
	}
}
