package de.evbenia.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A map from keys to sets of values.
 * @param <K> the type of the keys
 * @param <V> the type of the set elements
 */
public class MapOfSets<K, V> extends HashMap<K, Set<V>> {

	/**
	 * @param key the key
	 * @return the set of the key; an empty set is created if the key is absent
	 */
	public Set<V> getList(K key) {
		return computeIfAbsent(key, k -> new HashSet<>());
	}
}
