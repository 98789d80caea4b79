/*
 * Level 11 helpers for views, bitmap decoding and SQLite statements. Each one touches a member
 * that does not exist on older levels, so callers must gate it.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

/**
 * Extends API10, so the level 10 helper can also be called through this class.
 */
public class API11 extends API10
{
	@SuppressLint("NewApi")
	public static void View_setLayerType(android.view.View view, int layerType, Paint paint)
	{
		view.setLayerType(layerType, paint);
	}
	@SuppressLint("NewApi")
	public static void BitmapOptions_inMutable(BitmapFactory.Options options, boolean value)
	{
		options.inMutable = value;
	}
	
	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	public static int SQLiteStatement_executeUpdateDelete(SQLiteStatement prep)
	{
		// Returns the number of rows the statement changed.
		return prep.executeUpdateDelete();
	}
	
	@SuppressLint("NewApi")
	public static void BitmapOptions_setInBitmap(BitmapFactory.Options options, Bitmap bmp)
	{
		// Lets the decoder reuse the given bitmap's memory instead of allocating a new one.
		options.inBitmap = bmp;
	}
	
	@SuppressLint("NewApi")
	public static void View_setAlpha(android.view.View view, float alpha)
	{
		view.setAlpha(alpha);
	}
	

	@SuppressLint("InlinedApi")
	public interface View
	{
		/**
		 * A compile-time constant, so its value is copied into callers and loading it does not
		 * need level 11 classes.
		 */
		public static final int LAYER_TYPE_SOFTWARE = android.view.View.LAYER_TYPE_SOFTWARE;
	}

	
}
