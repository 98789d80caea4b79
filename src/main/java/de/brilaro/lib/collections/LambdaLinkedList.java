/*
 * Extends LinkedList with the same closure operations as the array version. It walks elements with
 * an iterator instead of get(i), which on a linked list would rescan from one end for every index.
 */
package de.brilaro.lib.collections;

import java.util.Iterator;
import java.util.LinkedList;

public class LambdaLinkedList<E> extends LinkedList<E> implements LambdaList<E> {
	@Override
	public void each(EachClosure<E> eachClosure) {
		for (Iterator<E> it = this.iterator(); it.hasNext();) {
			E e = it.next();
			eachClosure.onEach(e);
		}
	}

	@Override
	public E find(EachResultClosure<E, Boolean> eachClosure) {
		for (Iterator<E> it = this.iterator(); it.hasNext();) {
			E e = it.next();
			if (eachClosure.onEach(e)) {
				return e;
			}
		}
		return null;
	}

	@Override
	public LambdaList<E> collect(EachResultClosure<E, Boolean> eachClosure) {
		LambdaLinkedList<E> res = new LambdaLinkedList<E>();
		for (Iterator<E> it = this.iterator(); it.hasNext();) {
			E e = it.next();
			if (eachClosure.onEach(e)) {
				res.add(e);
			}
		}
		return res;
	}

	@Override
	public int remove(EachResultClosure<E, Boolean> eachClosure) {
		int i = 0;
		// Removal goes through it.remove(), so the list can change mid-walk without a
		// ConcurrentModificationException; the returned count is the number of matches.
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
