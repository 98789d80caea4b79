/*
 * Keeps the platform media database in step with image files on disk. add asks
 * MediaScannerConnection to index files, and the remove methods delete image rows whose stored
 * path matches a file's absolute path. scanAllImages triggers a full rescan, but only on SDK
 * levels below 19.
 */
package de.brilaro.android.core.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.android.core.api.API;

import java.io.File;

public class UtilsMediaScanner
{

	public static void add(Context c, File... file)
	{
		// A null varargs array is ignored, but a null element inside it fails on getAbsolutePath.
		if (file == null)
			return;
		String s[] = new String[file.length];
		for (int i = 0; i < file.length; i++)
			s[i] = file[i].getAbsolutePath();
		// The application context is passed so the scan does not hold on to an activity; no mime
		// types and no completion callback are given.
		MediaScannerConnection.scanFile(c.getApplicationContext(), s, null, null);
	}

	public static boolean remove(Context c, File... file)
	{
		boolean b = true;
		// Every file is attempted even after a failure, and the result is false if any single
		// removal failed.
		for (File f : file)
		{
			if (!remove(c, f))
			{
				b = false;
			}
		}
		return b;
	}

	/**
	 * Removes the passed image file from the Android Media Database
	 * 
	 * @param c
	 *            the Context (Android)
	 * @param file
	 *            the file to remove
	 * @return true, if successfully removed
	 */
	public static boolean remove(Context c, File file)
	{
		boolean b = true;
		String[] projection = { MediaStore.Images.Media._ID };
		String column = MediaStore.Images.Media._ID;
		String selectionCriteria = MediaStore.Images.ImageColumns.DATA + "=?";
		String[] selectionArgs = { file.getAbsolutePath() };
		// Looks up only the _ID of images whose DATA column equals the absolute path.
		Cursor cursor = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selectionCriteria, selectionArgs, null);
		// No cursor or no matching row means there is nothing to delete, so the result is false.
		if (cursor == null || cursor.getCount() == 0)
		{
			if (cursor != null)
				cursor.close();
			return false;
		}
		// Only the first matching row is deleted, even if several rows share the same path.
		cursor.moveToFirst();
		int id = cursor.getInt(cursor.getColumnIndex(column));
		cursor.close();
		Uri toDelete = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		if (c.getContentResolver().delete(toDelete, null, null) <= 0)
		{
			b = false;
		}
		return b;
	}

	public static void scanAllImages(Context c)
	{
		// Does nothing on SDK 19 and above. Below that, a media-mounted broadcast for the external
		// storage root asks the system to rescan it, and any exception from sending it is
		// swallowed.
		if (API.SDK_CURRENT < 19)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory()));
				c.sendBroadcast(intent);
			}catch(Exception e)
			{
			}
			
		}
	}
}
