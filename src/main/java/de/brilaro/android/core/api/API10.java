/*
 * Sets a BitmapFactory option field that only exists from level 10, so callers must check the
 * level first.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;

public class API10
{
	@SuppressLint("NewApi")
	public static void BitmapOptions_setInPreferQualityOverSpeed(BitmapFactory.Options options, boolean value)
	{
		options.inPreferQualityOverSpeed = value;
	}
}
