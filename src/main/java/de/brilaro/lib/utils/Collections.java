package de.brilaro.lib.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class Collections {

	/*
	 * This method accepts elements a Collection<E>. It will return a List
	 * object with the same elements.
	 */

	public static <E> List<E> asList(Collection<E> c) {
		List<E> r = new ArrayList<E>();

		for (E e : c) {
			r.add(e);
		}
		return r;
	}

	/*
	 * This method accepts elements a List<E>. It will return a List object with
	 * the same elements as a NEW object.
	 */

	public static <E> List<E> clone(List<E> c) {
		List<E> r = new ArrayList<E>();

		for (E e : c) {
			r.add(e);
		}
		return r;
	}

	/**
	 * returns the first element that matches the criteria
	 */

	public static <T> T findElement(List<T> list, Criteria<T> criteria) {
		int s = list.size();

		for (int i = 0; i < s; i++) {
			if (criteria.applies(list.get(i))) {
				return list.get(i);
			}
		}

		return null;
	}

	/**
	 * Sorts baseList and reorders every list in others the same way, so entries at one index stay
	 * together. Every list in others must match baseList's size and support set through its
	 * iterator.
	 */
	public static <T> void supersort(List<T> baseList, Comparator<? super T> c,
			List<?>... others) {

		
	
		
		
		
		Object[] a = baseList.toArray();
		// An unsorted snapshot used to find where each sorted element came from.
		Object[] orignalA = baseList.toArray();
		
		
		
		
		
		
		
		Object[][] b = new Object[others.length][];
		ListIterator[] bi = new ListIterator[b.length];

		
		for (int i = 0; i < others.length; i++) {
			b[i]= others[i].toArray();
			bi[i] = others[i].listIterator();

			// The sizes are checked before anything is sorted, so a mismatch leaves every list
			// unchanged.
			if (a.length != b[i].length) {
				throw new RuntimeException(
						"the dimension of baseList does not fit to dimension of others");
			}

		}

		
		
		
		int[] newIndexes = new int[a.length];
		boolean[] used = new boolean[orignalA.length];

		
		
		java.util.Arrays.sort(a, (Comparator) c);

	
		
		
		
		ListIterator<T> i = baseList.listIterator();

		
		for (int j = 0; j < a.length; j++) {
			i.next();
			i.set((T) a[j]);
			
			for (int x=0;x<orignalA.length;x++){
				// The match is by identity, so when the same object occurs twice each sorted slot
				// maps to the next original index not yet taken.
				if (!used[x] && orignalA[x] == a[j]){
					newIndexes[j]= x;
					used[x] = true;
					break;
				}
			}

		}
		
		
		
		

		
		
		for (int li = 0; li < bi.length; li++) {
			for (int j = 0; j < b[li].length; j++) {
				bi[li].next();
				// Reads from the copy taken before sorting, so writing through the iterator never
				// overwrites a value still to be read.
				bi[li].set(b[li][newIndexes[j]]);

			}

		}

		
	

	}

}
