/*
 * Level 8 forms of the display rotation and external storage calls. The platform supplies the
 * directories here, in place of the paths that API1 builds by hand.
 */
package de.brilaro.android.core.api;

import android.content.Context;
import android.view.Display;

import java.io.File;

public class API8
{
	public static int Display_getRotation(Display display)
	{
		return display.getRotation();
	}
	public static File Context_getExternalFilesDir(Context context)
	{
		// The null type asks for the app's top-level external files directory.
		return context.getExternalFilesDir(null);
	}
	
	public static File Context_getExternalCacheDir(Context context)
	{
		return context.getExternalCacheDir();
	}
}
