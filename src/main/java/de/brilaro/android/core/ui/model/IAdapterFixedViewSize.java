package de.brilaro.android.core.ui.model;

/**
 * An adapter whose views all have the same size, in pixels.
 */
public interface IAdapterFixedViewSize {
	/**
	 * This is the same for every view, so callers may read it once.
	 */
	int getViewWidth();

	int getViewHeight();
}
