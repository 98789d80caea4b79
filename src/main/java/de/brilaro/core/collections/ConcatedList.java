package de.brilaro.core.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list made of other lists: addAll appends the given list itself, without copying its elements, so
 * long lists can be joined cheaply. Later changes to an added list show through.
 */
public class ConcatedList<E> extends AbstractList<E> {

	private final List<List<? extends E>> mParts = new ArrayList<List<? extends E>>();

	@Override
	public boolean addAll(Collection<? extends E> c) {
		mParts.add(c instanceof List ? (List<? extends E>) c : new ArrayList<E>(c));
		return !c.isEmpty();
	}

	@Override
	public E get(int index) {
		if (index >= 0) {
			int i = index;
			for (List<? extends E> part : mParts) {
				if (i < part.size()) {
					return part.get(i);
				}
				i -= part.size();
			}
		}
		throw new IndexOutOfBoundsException("index " + index + " of " + size());
	}

	@Override
	public int size() {
		int size = 0;
		for (List<? extends E> part : mParts) {
			size += part.size();
		}
		return size;
	}
}
