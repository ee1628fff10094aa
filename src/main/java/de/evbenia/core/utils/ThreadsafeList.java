package de.evbenia.core.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list whose single operations are synchronized. Its iterators support
 * {@code remove()}, and {@code set} may be called while iterating.
 * @param <E> the type of the elements
 */
public class ThreadsafeList<E> extends AbstractList<E> implements RandomAccess {

	private final List<E> list = new ArrayList<>();

	@Override
	public synchronized E get(int index) {
		return list.get(index);
	}

	@Override
	public synchronized int size() {
		return list.size();
	}

	@Override
	public synchronized E set(int index, E element) {
		return list.set(index, element);
	}

	@Override
	public synchronized void add(int index, E element) {
		modCount++;
		list.add(index, element);
	}

	@Override
	public synchronized E remove(int index) {
		modCount++;
		return list.remove(index);
	}
}
