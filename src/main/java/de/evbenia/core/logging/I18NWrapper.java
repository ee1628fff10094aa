package de.evbenia.core.logging;

/**
 * Wraps an already readable text, which is not translated, as a message.
 */
public class I18NWrapper implements II18nMsg {

	private final String text;

	/**
	 * @param text the readable text
	 */
	public I18NWrapper(String text) {
		this.text = text;
	}

	/**
	 * @return the wrapped text itself
	 */
	@Override
	public String getKey() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
