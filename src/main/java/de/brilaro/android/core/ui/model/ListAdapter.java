package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Adapter that can also expand and contract items and build views through a separate call.
 */
public interface ListAdapter extends Adapter
{
	/**
	 * Klappt das Item an der gegebenen Position auf bzw. zu.
	 */
	public boolean expandContractItem(int pos);

	/**
	 * Liefert die View fuer die gegebene Position, wie <code>getView()</code>.
	 */
	public View getViewInThread(int position, View convertView, ViewGroup parent);

	/**
	 * Tells whether the item at pos can be expanded at all.
	 */
	public boolean isItemExpandable(int pos);

}
