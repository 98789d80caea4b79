/*
 * Builds a keyed pool of MediaStore image cursors, one key per folder. createPool wires a
 * KeyedCursorFactory into GenericKeyedObjectPool. The pool then calls makeObject to query the
 * images of the bucket named by the key, validateObject to test a cursor before reuse, and
 * destroyObject to close it. A static counter, shared by every factory instance, holds cursors
 * made minus cursors destroyed. Validation rejects cursors once that count passes the factory's
 * limit.
 */
package de.brilaro.android.core.db.sql;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.brilaro.android.core.ui.model.Order;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.core.pool.KeyedPoolableObjectFactory;
import de.brilaro.core.pool.internal.GenericKeyedObjectPool;
import de.brilaro.vfs.VFSURI;

public class CursorFactory
{
	public KeyedObjectPool<VFSURI, Cursor> createPool(int numberOfConcurrentCursors, Context ctx,
			Order order)
	{
		GenericKeyedObjectPool<VFSURI, Cursor> pool = new GenericKeyedObjectPool<VFSURI, Cursor>(
				new KeyedCursorFactory(ctx, numberOfConcurrentCursors, order), -1, (byte) 1, -1,
				numberOfConcurrentCursors,  //number of cursors per folder!
				numberOfConcurrentCursors, //total of all cursors together
				0, true, true, 60000, -1, 120000, true, true);
		
		return pool;
	}

	public static class KeyedCursorFactory implements KeyedPoolableObjectFactory<VFSURI, Cursor>
	{
		final private static Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		private Context mContext;
		private String mOrder;
		/**
		 * Static, so it counts across all factories and pools in the process, not per pool.
		 */
		private static int counter = 0;
		private int mMaxCursors;

		public KeyedCursorFactory(Context ctx, int maxCursors, Order order)
		{
			mContext = ctx;
			// Headroom of 50 above the pool size: with 4 concurrent cursors, validation fails once
			// more than 54 cursors are counted.
			mMaxCursors = maxCursors + 50;
			if (order != null)
				mOrder = order == Order.ASC ? " ASC" : " DESC";
		}

		@Override
		public Cursor makeObject(VFSURI key) throws Exception
		{
			counter++;
			// The key path without slashes becomes the MediaStore bucket id; with no Order given,
			// mOrder stays null and the query passes a null sort order.
			String bucket_id = key.getPathStripSlashes();

			String orderString = null;
			if (mOrder != null)
				orderString = "datetaken" + mOrder;
			
			Cursor cursor = mContext.getContentResolver().query(images,
					de.brilaro.android.vfsmediastore2fs.MediaStore.MSIMGprojection,
					"bucket_id=?", new String[] { bucket_id }, orderString);
			
			return cursor;
		}

		@Override
		public void destroyObject(VFSURI key, Cursor obj) throws Exception
		{
			counter--;
			obj.close();
		}

		@Override
		public boolean validateObject(VFSURI key, Cursor obj)
		{
			return obj != null && !obj.isClosed() && counter <= mMaxCursors; // invalid once more cursors than allowed are open
		}

		@Override
		public void activateObject(VFSURI key, Cursor obj) throws Exception
		{
		}

		@Override
		public void passivateObject(VFSURI key, Cursor obj) throws Exception
		{
		}
		
	}

}
