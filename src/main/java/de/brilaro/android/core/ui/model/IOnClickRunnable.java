package de.brilaro.android.core.ui.model;

/**
 * An item that runs its action when clicked.
 */
public interface IOnClickRunnable {
	/**
	 * No click data is passed, so the item holds whatever state its action needs.
	 */
	void runOnClick();
}
