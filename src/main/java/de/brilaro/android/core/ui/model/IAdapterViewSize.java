package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that hands out a view of the right size for a position before its content is loaded.
 */
public interface IAdapterViewSize {
	/**
	 * The arguments are the same as in Adapter.getView. The returned view only needs the right
	 * size.
	 */
	View getSize(int position, View convertView, ViewGroup parent);
}
