package de.evbenia.core.logging;

import java.text.MessageFormat;
import java.util.List;
import java.util.StringJoiner;

import de.evbenia.core.notification.EventType;

/**
 * Renders messages as text. No bundle ships, so a key renders as itself and
 * an {@link I18NMessage} as {@code key(arg1, arg2)}.
 */
public class I18NMessages {

	/** fired when {@link #language} has changed */
	public static final EventType LANGUAGE_CHANGED = new EventType();

	/** the current language, e.g. "de"; may be null */
	public static String language;

	/**
	 * @param key the message
	 * @return the text of the message
	 */
	public static String getMessage(II18nMsg key) {
		if (key instanceof I18NMessage)
			return render((I18NMessage) key);
		return key.getKey();
	}

	/**
	 * @param key the message key
	 * @param args the arguments of the message
	 * @return the text of the message with its arguments
	 */
	public static String getMessage(II18nMsg key, Object[] args) {
		return getMessage(new I18NMessage(key, args));
	}

	private static String render(I18NMessage msg) {
		String text = getMessage(msg.key);
		List<Object> params = msg.params;
		Object[] args = new Object[params.size()];
		for (int i = 0; i < args.length; i++) {
			Object param = params.get(i);
			args[i] = param instanceof II18nMsg ? getMessage((II18nMsg) param) : param == null ? "" : String.valueOf(param);
		}
		// a wrapped text is readable already and is formatted like a translated text
		if (msg.key instanceof I18NWrapper)
			return MessageFormat.format(text, args);
		StringJoiner joiner = new StringJoiner(", ", text + "(", ")");
		for (Object arg : args)
			joiner.add((String) arg);
		return joiner.toString();
	}
}
