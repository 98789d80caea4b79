package de.brilaro.lib.widget;

/**
 * Supplies a size per item position.
 */
public interface ListAdapterItemSizes
{
	/**
	 * return a specific width for the item position.
	 */
	public int getWidth(int position);

	/**
	 * return a specific height for the item position.
	 */
	public int getHeight(int position);
}
