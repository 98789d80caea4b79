package de.brilaro.android.core.ui.model;

/**
 * A view whose content is loaded after it is laid out.
 */
public interface IDataLazy {
	/**
	 * Until this is true, a lazily loading layout ignores the view's size.
	 */
	boolean hasFinishedLoading();
}
