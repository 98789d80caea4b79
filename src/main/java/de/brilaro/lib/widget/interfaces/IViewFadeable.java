package de.brilaro.lib.widget.interfaces;

/**
 * A component which wants to support fadeIn and fadeOut methods has to implements this interface.
 */
public interface IViewFadeable {
	/**
	 * These are paired as the show and hide transitions of the component.
	 */
	public void fadeIn();
	public void fadeOut();
}
