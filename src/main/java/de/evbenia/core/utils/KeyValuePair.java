package de.evbenia.core.utils;

/**
 * A value together with its text key.
 * @param <V> the type of the value
 */
public class KeyValuePair<V> {

	/** the key */
	public final String key;

	/** the value */
	public final V value;

	/**
	 * @param key the key
	 * @param value the value
	 */
	public KeyValuePair(String key, V value) {
		this.key = key;
		this.value = value;
	}
}
