package de.brilaro.lib.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Arrays {
	private static final String HEXES = "0123456789ABCDEF";

	public static boolean contains(int[] a, int value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value)
				return true;
		}
		return false;
	}

	/*
	 * This method accepts elements that fits to the generic param <E>. It will
	 * return a List object with the same elements.
	 * 
	 * If you want to initiate a List with some elements, just write
	 * 
	 * List<String> test = Arrays.asList("one","two","three");
	 * 
	 * This will return the List even if <E> is a base class or an interface.
	 * 
	 */

	public static <E> List<E> asList(E... stuff) {
		List<E> res;
		// A null array yields null, not an empty list; an empty array yields an empty list.
		if (stuff == null) {
			res = null;
		} else {

			res = new ArrayList<E>(stuff.length);

			int s = stuff.length;

			for (int i = 0; i < s; i++) {
				res.add(stuff[i]);
			}
		}

		return res;
	}

	public static void shuffle(Object[] a) {
		Random rgen = new Random();

		for (int i = 0; i < a.length; i++) {
			// Each slot swaps with a position drawn from itself or the slots after it, so every
			// permutation is equally likely.
			int randomPosition = i + rgen.nextInt(a.length - i);
			Object temp = a[i];
			a[i] = a[randomPosition];
			a[randomPosition] = temp;
		}

	}

	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}

		StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking keeps the sign bit of a negative byte out of the index: 0xAB gives "AB".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * 
	 * @return -1 , 0 or 1 if the first argument is smaller, equal or greater
	 *         than the second argument.
	 */

	public static int compareTo(byte[] data, byte[] other) {
		final int len = data.length;
		final int lenb = other.length;

		// Bytes compare unsigned and a missing byte counts as zero, so {1} and {1, 0} compare
		// equal.
		for (int i = 0;; i++) {

			int a = 0;
			int b = 0;
			if (i < len) {
				a = data[i] & 255;
			} else {
				if (i >= lenb) {
					return 0;
				}
			}

			if (i < lenb) {
				b = other[i] & 255;
			}

			if (a > b) {
				return 1;
			} else {
				if (b > a) {
					return -1;
				}
			}
		}
	}
}
