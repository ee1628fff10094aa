package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formatter for numerical display, can handle localized pattern and display locale.
 */
public class NumberFormatter implements IEvalResultFormatter {
	private static final String DEFAULT_INTEGER_PATTERN = "#0";
	private static final String DEFAULT_DECIMAL_PATTERN = "#,##0.00";
	
    /** Default number format*/
    private static DecimalFormat intDeflt;
    private static DecimalFormat deflt;

	/** Format for this number-formatter, null if using default */
	private DecimalFormat format;
	/** Locale for this number-formatter, null if using default, only used if format != null */
	private Locale locale;

	private boolean no0Values;

	private boolean isInteger;
	/** Parent formatter if embedded */
	private NumberFormatter parent;

	public NumberFormatter(String pattern, boolean isInteger, boolean temporary) {
		this.isInteger = isInteger;
		setPattern(pattern);
		// Temporary formatters register no language listener, so they do not follow language
		// changes.
		if (!temporary) {
			hookListeners();
		}
	}

    /**
     * Return a copy, that can be edited and finally transferred to this formatter again.
     * @return  the copy
     */
	public NumberFormatter getCopy() {
		// The copy is not temporary, so it registers its own language listener.
		NumberFormatter nf = new NumberFormatter(getPattern(), isInteger, false);
		if (format != null) {
			nf.setLocale(getLocale());
		}
		return nf;
	}

	/**
	 * Embed in table with parent formatter.
	 * @param parent  the parent
	 */
	public void setParent(IEvalResultFormatter parent) {
		// Only NumberFormatter parents are accepted; any other formatter fails the cast.
		this.parent = (NumberFormatter) parent;
	}

	/**
	 * Determine whether this NumberFormatter handles integer values.
	 * @return  true/false
	 */
	public boolean isInteger() {
		return isInteger;
	}
	/**
	 * Set whether this NumberFormatter handles integer values.
	 * @param isInteger  true/false
	 */
	public void setInteger(boolean isInteger) {
		this.isInteger = isInteger;
	}
	/**
	 * Get the current formatter pattern.
	 * @return (<pattern>) | <pattern>|<2-digit locale>
	 */
	public String getPattern() {
		if (format == null || isDefaultPattern()) {
			return "";
		}
        // This round-trips with setPattern. With its own locale, the localized pattern plus the
        // uppercase language is stored; otherwise the non-localized pattern is stored. Empty means
        // default.
        return locale != null ? (format.toLocalizedPattern() + "|" + getLocale()) : format.toPattern();
	}

	/**
	 * Set the given formatter pattern.
	 * @param pattern (<pattern>) | <pattern>|<2-digit locale>
	 */
	public void setPattern(String pattern) {
		if (pattern == null || "".equals(pattern.trim())) {
			format = null;
		}
		else {
			// The stored form is either a plain pattern or "localized pattern|language", e.g.
			// "#.##0,00|DE". The locale is set first so the localized symbols are read in that
			// language.
			String[] split = pattern.split("\\|");
			if (split.length > 1) {
				setLocale(split[1]);
				// setLocale always leaves format non-null here. It only returns early when a
				// format already exists; otherwise adaptLocale builds one, so the localized
				// pattern can be applied right after.
				format.applyLocalizedPattern(split[0]);
			}
			else {
				setLocale("");
				format.applyPattern(split[0]);
			}
		}
		if (!checkFormat()) {
			format = null;
		}
	}

	/**
	 * Rejects formats without an integer digit, with 20 or more fraction digits, or with a
	 * negative minimum. The formatter then falls back to its parent or the default.
	 */
	private boolean checkFormat() {
		if (format != null && (
				format.getMinimumIntegerDigits() <= 0 ||
				format.getMaximumFractionDigits() >= 20 ||
				format.getMinimumFractionDigits() < 0
				)) {
			return false;
		}
		return true;
	}

	/**
	 * @return  flag indicating, whether current format is default format
	 */
	public boolean isDefaultPattern() {
		if (format == null)
			return true;
		return false;
	}

	/**
	 * Get the default format.
	 * Construct if it doesn't exist.
	 * @return  the default number format
	 */
	private DecimalFormat getDefaultFormat() {
		if (isInteger) {
			if (intDeflt == null) {
				// The integer default uses the JVM default locale; the decimal default uses the
				// application language.
				intDeflt = (DecimalFormat) DecimalFormat.getInstance();
				intDeflt.applyPattern(DEFAULT_INTEGER_PATTERN);
			}
			return intDeflt;
		}
		if (deflt == null) {
			deflt = (DecimalFormat) DecimalFormat.getInstance(new Locale(I18NMessages.language != null ? I18NMessages.language : "de"));
			deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);

			// Registered only when the decimal default is built, so later language changes rebuild
			// it with the new symbols.
			Listener l = new Listener(NumberFormatter.class, I18NMessages.LANGUAGE_CHANGED, 4) {

				@Override
				public void handleEvent(Notifier.Notification event) {
					deflt = (DecimalFormat) DecimalFormat.getInstance(new Locale(I18NMessages.language));
					deflt.applyPattern(DEFAULT_DECIMAL_PATTERN);
				}

			};
			Notifier.addListener(l);
		}
		return deflt;
	}

	/**
	 * Get the currently visible pattern.
	 * If no specific format is present, the parent format is displayed, if the
	 * parent exists.
	 * @return  the visible pattern
	 */
	public String getVisiblePattern() {
		if (format != null) {
			return format.toLocalizedPattern();
		}
		if (parent != null) {
			return parent.getVisiblePattern();
		}
		return getDefaultFormat().toLocalizedPattern();
	}

    /**
     * Set currently shown pattern in table cell.
     * Update existing format or create one if necessary.
     * Informs change listeners in case of changes.
     * @param pattern - localized pattern string
     */
	public void editPattern(String pattern) {
		String oldPattern = getPattern();
		if (pattern == null || "".equals(pattern.trim())) {
			format = null;
		}
		else if ((parent != null && pattern.trim().equals(parent.getVisiblePattern())) 
                || pattern.trim().equals(getDefaultFormat().toLocalizedPattern())) {
			format = null;
		}
		else {
			if (format == null) {
				// Creates the format for the current locale first, since format is null here and
				// the localized pattern needs its symbols.
				adaptLocale();
			}
			format.applyLocalizedPattern(pattern.trim());
			if (!checkFormat()) {
				format = null;
			}
		}
		// Fires even when the pattern is unchanged.
		fireFormatChanged(oldPattern);
	}
	/**
	 * @return  the 2-digit code of the currently selected locale
	 */
	public String getLocale() {
		return locale != null ? locale.getLanguage().toUpperCase() : "";
	}
	/**
	 * Set the selected locale for this format.
	 * Affects the currently selected local and format, if it exists.
	 * Informs change listeners in case of changes.
	 * @param txt  the 2-digit code of the currently selected locale
	 */
	public void editLocale(String txt) {
		String oldPattern = getPattern();
		boolean changed = setLocale(txt);
		if (changed) {
			fireFormatChanged(oldPattern);
		}
	}
	/**
	 * Set the selected locale for this format.
	 * Affects the currently selected local and format, if it exists.
	 * @param txt  the 2-digit code of the currently selected locale
	 * @return  flag indicating whether the locale has changed
	 */
	public boolean setLocale(String txt) {
		// Reports no change only when a format and locale already exist and either the language
		// matches ignoring case, or an empty code is given while the locale equals the JVM
		// default.
		if (format != null && locale != null && 
				("".equals(txt) && Locale.getDefault().equals(locale) || 
						locale.getLanguage().equalsIgnoreCase(txt))) 
		{
			return false;
		}
		// An empty code means no own locale, so the application language is used.
		locale = !"".equals(txt) ? new Locale(txt) : null;
		adaptLocale();
		return true;
	}

	/**
	 * Adapt locale for actual format: recreate the format for the selected locale or the
	 * language default, keeping the current pattern or using the default pattern.
	 */
	private synchronized void adaptLocale() {
		// The non-localized pattern is kept so it survives the change of symbols; e.g. "#,##0.00"
		// shows as "#.##0,00" under German.
		String pattern = format != null ? format.toPattern() : null;
		format =
				(DecimalFormat) DecimalFormat.getInstance(
						locale != null ? locale : new Locale(I18NMessages.language != null ? I18NMessages.language : "de"));
		if (pattern == null) {
			pattern = isInteger ? DEFAULT_INTEGER_PATTERN : DEFAULT_DECIMAL_PATTERN;
		}
		format.applyPattern(pattern);
	}

	/**
	 * Find out, whether 0-values should be represented by an empty string.
	 * @return  a flag indicating whether to suppress 0-values.
	 */
	public boolean isNo0Values() {
		return no0Values;
	}
	/**
	 * Set whether 0-values should be represented by an empty string.
	 * Informs change listeners.
	 * @param on  flag indicating whether to suppress 0-values
	 */
	public void editNo0Values(boolean on) {
		setNo0Values(on);
		fireNoZeroChanged();
	}
	/**
	 * Set whether 0-values should be represented by an empty string.
	 * @param doit - flag indicating whether to suppress 0-values
	 */
	public void setNo0Values(boolean doit) {
		no0Values = doit;
	}

	/**
	 * Change listeners.
	 */
	private final List<ChangeListener> changeListeners = new ArrayList<>(4);
	/**
	 * Add the listener to the list of listeners, no doubles allowed.
	 * @param listener - the cell value listener
	 */
	public void addChangeListener(ChangeListener listener) {
		if (listener == null)
			return;
		if (changeListeners.contains(listener))
			return;
		changeListeners.add(listener);
	}
	/**
	 * Inform table cells on changes.
	 */
	private void fireFormatChanged(String oldPattern) {
		for (ChangeListener listener : changeListeners) {
			// Code 0 marks a format change and carries the previous stored pattern; code 1 marks
			// the zero flag and carries no pattern.
			listener.changed(oldPattern, 0);
		}
	}
	/**
	 * Inform table cells on changed no-0-flag.
	 */
	private void fireNoZeroChanged() {
		for (ChangeListener listener : changeListeners) {
			listener.changed(null, 1);
		}
	}

	public String format(IElement element) {
		Number value = element != null ? element.getNumberValue() : null;
		return format(value);
	}
	/**
	 * Produce formatted string for given value.
	 * @param value - the value as number
	 * @return formatted string
	 */
	public String format(Object value) {
		if (value == null) {
			// A missing value counts as 0, so it shows as empty when zero values are suppressed.
			value = 0;
		}
		if (!(value instanceof Number)) {
			value = new DecimalElement(value).getNumberValue();
		}
		DecimalFormat currentFormat = getFormat();
		// The format may be the shared static default or a parent's, and DecimalFormat is not
		// thread-safe, so access is serialized on it.
		synchronized (currentFormat) {
			// Compares as a double, so 0, 0L and 0.0 all count as zero.
			if (no0Values && ((Number) value).doubleValue() == 0) {
				return "";
			}
			return currentFormat.format(value);
		}
	}

	private DecimalFormat getFormat() {
		if (format != null) {
			return format;
		}
		if (parent != null) {
			return parent.getFormat();
		}
		return getDefaultFormat();
	}

	/**
	 * Parse a number from the string in the edit field for the currently used format.
	 * @param txt  the string to parse
	 * @return the number parsed, a rounded Integer as fallback, or the string
	 */
	public synchronized Object parse(String txt) {
		if (txt == null) {
			txt = "";
		}
		else {
			txt = txt.trim();
		}
		try {
			return getFormat().parse(txt);
		} catch (ParseException e) {
			// In order to handle values like "3,2" (may occur in non-integer formats without trailing zero digits),
			// normalize point to ","
			if (getFormat().getMinimumFractionDigits() == 0) {
				txt = txt.replaceAll("\\.", ",");
				// the last comma is taken as decimal separator
				int pos = txt.lastIndexOf(",");
				if (pos >= 0) {
					// all other commas are treated as thousands separators and dropped
					txt = txt.substring(0, pos).replaceAll(",", "") + "." + txt.substring(pos + 1);
				}
				try {
					return (int) Math.round(Double.parseDouble(txt));
				} catch (NumberFormatException e2) {
					// Text that still cannot be read, including an empty string, yields 0.
					return 0;
				}
			}
			return txt;
		}
	}

	/**
	 * Listen to changed of language.
	 */
	private void hookListeners() {
		Listener l = new Listener(this, I18NMessages.LANGUAGE_CHANGED, 4) {

			@Override
			public void handleEvent(Notifier.Notification event) {
				if (format != null) {
					adaptLocale();
				}
			}

		};
		Notifier.addListener(l);
	}

	public void unhook() {
		Notifier.removeListener(this);
	}

	/**
	 * Reset the default decimal format.
	 */
	public static void resetDefault() {
		deflt = null;
	}
	
    private static final String NOT_GROUPED = "not grouped";
    /**
     * Derive format from an old-style format. 
     * Fallback in case the resource file has old style.
     * @param pattern  the old-style pattern
     * @return  true if the format could be derived
     */
	public boolean setOldPattern(String pattern) {
		if (pattern == null) {
			pattern = "";
		}
		// Patterns with "#" or "|", or just "0", are new style and are left to setPattern.
		if (pattern.isEmpty() || pattern.contains("#") || pattern.contains("|") || pattern.equals("0")) {
			return false;
		}
		try {
			int digits = -1;
			boolean grp = true;
			locale = null;
			// Old style is a comma-separated list, e.g. "2,de_DE,not grouped". The first integer
			// is the fraction digit count, "not grouped" turns grouping off, and other parts are
			// matched to available locale names or else ignored.
			for (String part : pattern.split(",")) {
				if (digits < 0) {
					try {
						digits = Integer.parseInt(part);
						continue;
					} catch (NumberFormatException e2) {
					}
				}
				if (part.equals(NOT_GROUPED)) {
					grp = false;
				}
				else {
					try {
						for (Locale locale : Locale.getAvailableLocales()) {
							if (part.equalsIgnoreCase(locale.toString())) {
								this.locale = locale;
								break;
							}
						}
					} catch (Exception e) {
					}
				}
			}
			format = (DecimalFormat) 
					(locale != null ? DecimalFormat.getInstance(locale) : DecimalFormat.getInstance());
			// Integer formats without a digit count get no fraction digits.
			if (digits < 0 && isInteger) {
				digits = 0;
			}
			if (digits >= 0) {
				format.setMinimumFractionDigits(digits);
				format.setMaximumFractionDigits(digits);
			}
			format.setGroupingUsed(grp);
			// A format shown as "###0" is reduced to "#0".
			if ("###0".equals(format.toLocalizedPattern())) {
				format.applyPattern("#0");
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

}
