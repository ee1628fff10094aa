package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its keys in the order they were put; the keys need not be
 * comparable.
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class ListSortedMap<K, V> extends LinkedHashMap<K, V> {

	/**
	 * @return a copy of the keys in insertion order
	 */
	public List<K> keyList() {
		return new ArrayList<>(keySet());
	}
}
