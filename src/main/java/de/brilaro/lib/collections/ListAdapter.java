package de.brilaro.lib.collections;

/**
 * Supplies elements to LazyImmutableAdapterList, which reads them by index on demand.
 */
public interface ListAdapter<E> {

	/**
	 * Return the amount of items this adapter contains. This should be constant
	 * value and not change.
	 */
	public int getCount();

	/**
	 * Get the object for the given idx. Not he idx must be between 0 and
	 * lastIdx (exclusive), that is as many times the getCount() number tells
	 * you. This method must be thread safe.
	 */
	public E get(int idx);
}
