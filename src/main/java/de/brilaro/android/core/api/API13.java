/*
 * Adds a level 13 display helper to the API12 chain.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

public class API13 extends API12
{

	@SuppressLint("NewApi")
	public static void Display_getSize(Display display, Point size)
	{
		// Fills the caller's Point in place rather than returning a new one.
		display.getSize(size);
	}

	
}
