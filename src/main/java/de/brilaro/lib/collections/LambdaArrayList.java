/*
 * Extends ArrayList with closure-based operations: each, find, collect and remove walk the
 * elements in index order, and find, collect and remove test each element with a Boolean closure.
 */
package de.brilaro.lib.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LambdaArrayList<E> extends ArrayList<E> implements LambdaList<E> {
	public LambdaArrayList() {
		super();
	}

	public LambdaArrayList(Collection<? extends E> collection) {
		super(collection);
	}

	public LambdaArrayList(int capacity) {
		super(capacity);
	}

	@Override
	public void each(EachClosure<E> eachClosure) {
		// The size is read once before the loop, so the closure must not change this list's length
		// while it runs.
		for (int i = 0, s = size(); i < s; i++) {
			eachClosure.onEach(get(i));
		}
	}

	@Override
	public E find(EachResultClosure<E, Boolean> eachClosure) {
		for (int i = 0, s = size(); i < s; i++) {
			// The closure's Boolean is unboxed here, so the closure must not return null.
			if (eachClosure.onEach(get(i))) {
				return get(i);
			}
		}
		// Null is returned when no element matches, which cannot be told apart from a matching
		// null element.
		return null;
	}

	@Override
	public LambdaList<E> collect(EachResultClosure<E, Boolean> eachClosure) {
		LambdaArrayList<E> res = new LambdaArrayList<E>();
		for (int i = 0, s = size(); i < s; i++) {
			if (eachClosure.onEach(get(i))) {
				res.add(get(i));
			}
		}
		return res;
	}

	@Override
	public int remove(EachResultClosure<E, Boolean> eachClosure) {
		int i = 0;
		for (Iterator<E> it = this.iterator(); it.hasNext();) {
			E e = it.next();
			if (eachClosure.onEach(e)) {
				it.remove();
				i++;
			}
		}
		return i;
	}

	@Override
	public void close() {
	}

}
