package de.brilaro.android.core.ui.model;

import android.content.Context;

/**
 * An item that makes its own view, reusing the given one when it is not null.
 */
public interface IViewable<V> {
	/**
	 * The result is either convert filled anew or a new view.
	 */
	V getView(Context context, V convert);
}
