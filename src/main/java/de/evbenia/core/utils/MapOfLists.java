package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map from keys to lists of values, in insertion order. A null key is allowed.
 * @param <K> the type of the keys
 * @param <V> the type of the list elements
 */
public class MapOfLists<K, V> extends LinkedHashMap<K, List<V>> {

	/**
	 * Appends the value to the list of the key, creating the list if needed.
	 * @param key the key
	 * @param value the value
	 */
	public void addElement(K key, V value) {
		getList(key).add(value);
	}

	/**
	 * @param key the key
	 * @return the list of the key, or null if the key is absent
	 */
	public List<V> getElements(K key) {
		return get(key);
	}

	/**
	 * @param key the key
	 * @return the list of the key; an empty list is created if the key is absent
	 */
	public List<V> getList(K key) {
		return computeIfAbsent(key, k -> new ArrayList<>());
	}
}
