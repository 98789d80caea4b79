package de.brilaro.lib.widget.interfaces;

import de.brilaro.lib.view.UIDefaults;

/**
 * IThemeable interface
 * All components which resize self if the style/theme is modified implement this interface.
 *
 */
public interface IThemeable {
	/**
     * Components which implement this method update own layout data if The modified UI defaults contains
     * data to displayed component. This updates can resize the component.
     *
     * @param pDefaults reference to the UI defaults.
     */
	public void updateUI (UIDefaults pDefaults);
}
