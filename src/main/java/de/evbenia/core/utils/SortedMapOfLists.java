package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A map from keys to lists of values that keeps its keys in insertion order,
 * until {@link #sortKeys()} sorts them. The keys need only be comparable for sorting.
 * @param <K> the type of the keys
 * @param <V> the type of the list elements
 */
public class SortedMapOfLists<K, V> extends MapOfLists<K, V> {

	/**
	 * @return a copy of the keys in their current order
	 */
	public Object[] keyList() {
		return keySet().toArray();
	}

	/**
	 * @param index the position of the key
	 * @return the key at that position
	 */
	public K getKey(int index) {
		return new ArrayList<>(keySet()).get(index);
	}

	/**
	 * Sorts the keys by their natural order; the keys must be Comparable.
	 */
	public void sortKeys() {
		List<K> keys = new ArrayList<>(keySet());
		keys.sort(null);
		for (K key : keys)
			put(key, remove(key));
	}
}
