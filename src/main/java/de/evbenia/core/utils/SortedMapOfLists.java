package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map from keys to lists of values that keeps its keys in insertion order,
 * until {@link #sortKeys()} sorts them. The keys need only be comparable for sorting.
 * @param <K> the type of the keys
 * @param <V> the type of the list elements
 */
public class SortedMapOfLists<K, V> extends LinkedHashMap<K, List<V>> {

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
