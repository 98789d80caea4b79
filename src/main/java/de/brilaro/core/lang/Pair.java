/*
 * Holds two values fixed at construction; either may be null and neither is copied.
 */
package de.brilaro.core.lang;

/**
 * Two values kept together.
 */
public class Pair<A, B> {

	private final A mFirst;
	private final B mSecond;

	public Pair(A first, B second) {
		mFirst = first;
		mSecond = second;
	}

	public A getFirst() {
		return mFirst;
	}

	public B getSecond() {
		return mSecond;
	}
}
