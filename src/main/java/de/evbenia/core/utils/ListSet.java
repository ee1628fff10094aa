package de.evbenia.core.utils;

import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in the order they were added.
 * @param <E> the type of the elements
 */
public class ListSet<E> extends LinkedHashSet<E> {
}
