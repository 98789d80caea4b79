package de.brilaro.lib.view;

import android.content.Context;

/**
 * A theme for the {@link UIManager}: it provides the {@link UIDefaults} that themeable views
 * apply.
 */
public interface LookAndFeel {

	/**
	 * Called when this look and feel becomes the current one.
	 */
	void initialize(Context context);

	/**
	 * Called when another look and feel replaces this one.
	 */
	void uninitialize(Context context);

	/**
	 * Gives the values themeable views read while this look and feel is the current one.
	 */
	UIDefaults getDefaults();
}
