/*
 * Pre-level-8 forms of display and storage calls, built from older API members or assembled by
 * hand.
 */
package de.brilaro.android.core.api;

import android.content.Context;
import android.os.Environment;
import android.view.Display;

import java.io.File;

public class API1
{

	/**
	 * getOrientation is the older name for the value that getRotation returns from level 8 on.
	 */
	public static int Display_getRotation(Display display)
	{
		return display.getOrientation();
	}

	public static int Display_getWidth(Display display)
	{
		return display.getWidth();
	}
	public static int Display_getHeight(Display display)
	{
		return display.getHeight();
	}
	
	/**
	 * Builds the path by hand under the external storage root and does not create it, e.g. package
	 * "x.y" gives "<root>/Android/data/x.y/files".
	 */
	@SuppressWarnings("unused")
	public static File Context_getExternalFilesDir(Context context)
	{
		String package_src = context.getPackageName();
		File ext = Environment.getExternalStorageDirectory();
		String strex = ext.getAbsolutePath();
		File rd = new File(strex+"/Android/data/"+package_src+"/files");

		return rd;
	}
	
	/**
	 * Same construction as the files directory, but ending in "/cache".
	 */
	@SuppressWarnings("unused")
	public static File Context_getExternalCacheDir(Context context)
	{
		String package_src = context.getPackageName();
		File ext = Environment.getExternalStorageDirectory();
		String strex = ext.getAbsolutePath();
		File rd = new File(strex+"/Android/data/"+package_src+"/cache");

		return rd;
	}
}
