/*
 * Adds a level 12 bitmap helper to the API11 chain.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

public class API12 extends API11
{

	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	public static void Bitmap_setHasAlpha(Bitmap bmp, boolean value)
	{
		// Changes the bitmap's alpha flag in place.
		bmp.setHasAlpha(value);

	}

}
