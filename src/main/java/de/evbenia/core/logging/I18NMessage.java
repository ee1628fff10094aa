package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message key together with the arguments that are filled into its text.
 */
public class I18NMessage implements II18nMsg {

	/** the key of the message text */
	public final II18nMsg key;

	/** the arguments, in their original order; a mutable copy */
	public final List<Object> params;

	/**
	 * @param key the key of the message text
	 * @param params the arguments; an array passed here gives its elements
	 */
	public I18NMessage(II18nMsg key, Object... params) {
		this.key = key;
		this.params = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
	}

	/**
	 * @return the key of the wrapped message, without arguments
	 */
	@Override
	public String getKey() {
		return key.getKey();
	}

	@Override
	public String toString() {
		return key.getKey() + "(" + params + ")";
	}
}
