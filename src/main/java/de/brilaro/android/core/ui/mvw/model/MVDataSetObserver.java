package de.brilaro.android.core.ui.mvw.model;

import android.database.DataSetObserver;

/**
 * A data set observer that is also told when items were added at the end.
 */
public abstract class MVDataSetObserver extends DataSetObserver {
	/**
	 * This is abstract, so every observer must handle appended items itself.
	 */
	public abstract void onAdded();
}
