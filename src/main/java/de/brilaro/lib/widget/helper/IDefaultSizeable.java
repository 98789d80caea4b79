package de.brilaro.lib.widget.helper;

/**
 * this interface is for classes that should not be measured. These object type
 * will now have a fixed dimension
 */
public interface IDefaultSizeable {

	/**
	 * @return the default width in px
	 */
	public int getDefaultWidth();

	/**
	 * @return the default height in px
	 */
	public int getDefaultHeight();

}
