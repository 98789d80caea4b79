package de.brilaro.android.core.ui.model;

/**
 * Sort order.
 */
public enum Order {
	/**
	 * ASC means smallest first, DESC means largest first.
	 */
	ASC, DESC
}
