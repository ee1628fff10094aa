package de.evbenia.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Reports internal errors and messages through java.util.logging.
 */
public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("de.evbenia");

	/**
	 * Logs a programming error.
	 * @param source the object or class that found the error
	 * @param text the description, may contain MessageFormat placeholders for params
	 * @param t the cause, may be null
	 * @param params the arguments of the text
	 */
	public static void logInternalError(Object source, String text, Throwable t, Object... params) {
		LogRecord rec = new LogRecord(Level.SEVERE, "Internal error in " + Message.nameOf(source) + ": " + text);
		rec.setThrown(t);
		rec.setParameters(params);
		LOG.log(rec);
	}

	/**
	 * Shows an information to the user.
	 * @param msg the message
	 */
	public static void showMessage(II18nMsg msg) {
		LOG.info(I18NMessages.getMessage(msg));
	}

	/**
	 * Shows an error to the user.
	 * @param source the object or class that found the error
	 * @param msg the message
	 * @param t the cause, may be null
	 */
	public static void showError(Object source, II18nMsg msg, Throwable t) {
		LOG.log(Level.SEVERE, "ERROR in " + Message.nameOf(source) + ": " + I18NMessages.getMessage(msg), t);
	}

	/**
	 * Shows the message with all its children. Without a user to ask the
	 * question of {@link Message#secondLineKey}, the answer is yes.
	 * @param m the message
	 * @return whether to go on
	 */
	public static boolean logMessage(Message m) {
		LOG.log(m.severity > 1 ? Level.WARNING : Level.INFO, m.toString(), m.getCause());
		return true;
	}
}
