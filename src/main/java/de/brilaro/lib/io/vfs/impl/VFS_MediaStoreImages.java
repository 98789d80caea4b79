/*
 * Exposes the device's external MediaStore image table as a two-level virtual file system. Type-2
 * URIs name a bucket by its BUCKET_ID, and type-1 URIs name an image as /bucketid/imageid. Bucket
 * listings scan every image row and group the rows by BUCKET_ID, counting the images in each.
 * Image listings query one bucket and wrap the open cursor in a lazy list that maps rows through a
 * CursorAdapter: init runs once per cursor to resolve column indexes, then get runs per row. Those
 * cursors are registered with the shared collector that close() closes; single lookups open and
 * close their own cursor.
 */
package de.brilaro.lib.io.vfs.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.collections.LambdaArrayList;
import de.brilaro.lib.collections.LazyImmutableAdapterList;
import de.brilaro.lib.collections.ListAdapter;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;
import de.brilaro.lib.sql.CursorAdapter;
import de.brilaro.lib.sql.LazyImmutableCursorList;
import de.brilaro.lib.sql.ManagedCursorCollector;
import de.brilaro.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IMPORTANT: the underlying cursor caching STRATEGY WONT WORK if no explizit iterator remove mechanism
 * is defined which removes the current item from cursor if removed from list. Since this is not available,
 * the native iterator is only usable for the lifetime or one iteration of a list. To stress that fact, no
 * ContentProvider.changed mechanism on the listings is necessary
 * 
 * URI types used here: 2 is a bucket (container), 1 is an image (resource) with path /bucketid/imageid.
 */
public class VFS_MediaStoreImages extends AbsDataFileSystem {

	protected final static String CAMERA_STRING = "Camera";
	protected final static String DOWNLOAD_STRING = "download";
	protected final static String CAMERA_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/" + CAMERA_STRING;
	protected final static String DOWNLOAD_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/" + DOWNLOAD_STRING;
	/**
	 * Computed once at class initialisation from the external storage directory, so the values
	 * stay fixed for the life of the process.
	 */
	public final static int CAMERA_BUCKET_ID = getBucketId(CAMERA_BUCKET_NAME);
	public final static int DOWNLOAD_BUCKET_ID = getBucketId(DOWNLOAD_BUCKET_NAME);

	private Context mContext;
	/**
	 * Receives every cursor handed to a lazy child list, since those lists keep their cursor open;
	 * close() closes this collector.
	 */
	private ManagedCursorCollector mCursorCollector = new ManagedCursorCollector();

	/**
	 * Lowercases the input before hashing, so "DCIM/Camera" and "dcim/camera" give the same id;
	 * String.hashCode can be negative.
	 */
	public static int getBucketId(String pathOrName) {
		return pathOrName.toLowerCase().hashCode();
	}

	public VFS_MediaStoreImages(Context context) {
		mContext = context;
	}

	/**
	 * A bucket is top level, so it returns null, and a null input also returns null. For an image,
	 * the stripped path is split on '/'; for example "42/9" becomes ["42","9"] and yields
	 * VFSURI(2,"42"). Any other segment count, or any other URI type, throws.
	 */
	@Override
	public VFSURI getURIParent(VFSURI uri) {
		if (uri != null) {
			if (uri.getType() == 2)
				return null;

			if (uri.getType() == 1) {
				String[] parentChild = StringUtils.split(uri.getPathStripSlashes(), '/');

				if (parentChild != null && parentChild.length == 2) {
					return new VFSURI(2, parentChild[0]);
				}

				throw new FileSystemException("expecting an uri with path /parentid/childid but got: " + uri);
			}

			throw new FileSystemException("unkown uri type: " + uri);
		}
		return null;
	}

	/**
	 * A null parent lists the roots. A bucket gets a lazy list over an _ID-only cursor for that
	 * bucket, so each element is built only when read. A null cursor gives an empty list, and
	 * unknown types throw.
	 */
	@Override
	public CloseableList<VFSURI> getURIChildren(VFSURI parent) {
		if (parent == null) {
			return getURIRoots();
		}

		switch (parent.getType()) {
		case 1:
			return new LambdaArrayList<>(0); // NO children for resource
		case 2:
			Cursor cur = listImagesFromBucket(parent.getPathStripSlashes());
			if (cur != null) {
				CursorAdapter<VFSURI> cursorAdapter = new MediaStoreImageURIAdapter(parent);

				// The cursor is not closed here; the list and the collector take it over.
				LazyImmutableCursorList<VFSURI> list = new LazyImmutableCursorList<VFSURI>(cur, mCursorCollector, cursorAdapter);
				return list;
			}
			return new LambdaArrayList<>(0);
		}

		throw new FileSystemException("unsupported URI: " + parent);
	}

	/**
	 * For a bucket, it rebuilds the whole bucket map just to find this entry and its image count,
	 * which the display name needs; an unknown id throws. For an image, only path segment 1 (the
	 * image id) is used for the lookup.
	 */
	@Override
	public VirtualDataObject wrap(VFSURI uri) {

		AbsDataObject r;
		if (uri.getType() == 2) {
			HashMap<String, MediaStoreBucket> buckets = listImageBuckets();

			MediaStoreBucket bucket = buckets.get(uri.getPathStripSlashes());

			if (bucket == null) {
				throw new FileSystemException("No MediaStoreBucket available for this URI: " + uri);
			}

			r = new VirtualDataObject_MSBucket(this, uri, getBucketName(bucket), bucket, true);
		} else if (uri.getType() == 1) {
			String imageId = uri.getPathSegment(1);

			MediaStoreImage img = getImage(imageId);
			r = new VirtualDataObject_MSImage(this, uri, getImageName(img), img);
		} else {
			throw new FileSystemException("URI is of unsupported type: " + uri);
		}

		return r;
	}

	@Override
	public boolean canWrap(VFSURI uri) {
		return uri.getType() == 1 || uri.getType() == 2;
	}

	@Override
	public void close() {
		mCursorCollector.close();
	}

	/**
	 * The id list is read once, when the adapter is created, so the list is a snapshot; later
	 * MediaStore changes are not reflected.
	 */
	@Override
	public CloseableList<VFSURI> getURIRoots() throws FileSystemException {
		return new LazyImmutableAdapterList<VFSURI>(new ListAdapter<VFSURI>() {
			// The order follows HashSet iteration, so it is unspecified and may differ between
			// calls.
			private List<String> mIds = listImageBucketsIds();

			@Override
			public int getCount() {
				return mIds.size();
			}

			@Override
			public VFSURI get(int position) {
				return new VFSURI(2, mIds.get(position));
			}
		});
	}

	/**
	 * Does one full scan of the image table, then builds each bucket object eagerly; the order
	 * follows HashMap iteration.
	 */
	@Override
	public CloseableList<VirtualDataObject> getRoots() {
		HashMap<String, MediaStoreBucket> buckets = listImageBuckets();

		LambdaArrayList<VirtualDataObject> res = new LambdaArrayList<>(buckets.size());
		for (MediaStoreBucket bucket : buckets.values()) {
			VFSURI uri = new VFSURI(2, bucket.id);
			VirtualDataObject_MSBucket vdo = new VirtualDataObject_MSBucket(this, uri, getBucketName(bucket), bucket, true);
			res.add(vdo);
		}

		return res;
	}

	/**
	 * Mirrors getURIChildren, but uses the full projection so each row can become a complete image
	 * object without a further query.
	 */
	@Override
	public CloseableList<VirtualDataObject> getChildren(VFSURI parent) {
		if (parent == null) {
			return getRoots();
		}

		switch (parent.getType()) {
		case 1:
			return new LambdaArrayList<>(0); // NO children for resource
		case 2:
			Cursor cur = listImagesFromBucketFullProjection(parent.getPathStripSlashes());
			if (cur != null) {
				CursorAdapter<VirtualDataObject> cursorAdapter = new MediaStoreImageVDOAdapter(parent);
				return new LazyImmutableCursorList<VirtualDataObject>(cur, mCursorCollector, cursorAdapter);
			}
			return new LambdaArrayList<>(0);
		}

		throw new FileSystemException("unsupported URI: " + parent);
	}

	protected String getBucketName(MediaStoreBucket bucket) {
		// For example, a bucket named "Camera" holding 12 rows is shown as "Camera (12)".
		return bucket.displayName + " (" + bucket.entries + ")";
	}

	protected String getImageName(MediaStoreImage img) {
		return img.title;
	}

	/**
	 * Looks up one image by _ID with the full projection and reads only the first row. The cursor
	 * is closed in finally, and the returned object holds values copied out of it; a null cursor
	 * gives null.
	 */
	private MediaStoreImage getImage(String imageId) {
		MediaStoreImage image = null;
		Uri images = Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = mContext.getContentResolver().query(images, MSIMGprojection, Media._ID + "=?",
                new String[] { imageId }, "");
		if (cursor != null) {
            try {

                MediaStoreImageAdapter adapter = new MediaStoreImageAdapter();
                adapter.init(cursor);

                cursor.moveToFirst();
                image = adapter.get(cursor);
            } finally {
            cursor.close();
		}
		}
		return image;
	}

	/**
	 * Must contain every column that MediaStoreImageAdapter.init resolves, because
	 * getColumnIndexOrThrow throws for any column missing from the cursor.
	 */
	static final String[] MSIMGprojection = { Media._ID, Media.DATA, Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DATE_TAKEN, Media.DESCRIPTION,
	Media.DISPLAY_NAME, Media.IS_PRIVATE, Media.LATITUDE, Media.LONGITUDE, Media.MIME_TYPE, Media.MINI_THUMB_MAGIC, Media.ORIENTATION,
	Media.PICASA_ID, Media.SIZE, Media.TITLE, Media.BUCKET_DISPLAY_NAME, Media.BUCKET_ID };

	/**
	 * The caller owns the returned cursor and must close it; this method may return null.
	 */
	Cursor listImages() {
		String[] projection = { MediaStore.Images.Media._ID };
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = mContext.getContentResolver().query(images, projection, "", null, "");
		return cur;
	}

	/**
	 * Returns all image rows with the full projection; the caller must close the cursor.
	 */
	Cursor listImagesFullProjection(String bucketId) {
		String[] projection = MSIMGprojection;
		Uri images = Media.EXTERNAL_CONTENT_URI;
		Cursor cur = mContext.getContentResolver().query(images, projection, "", null, "");
		return cur;
	}

	/**
	 * Uses the _ID projection only, which is enough for building URIs; the caller must close the
	 * cursor.
	 */
	private Cursor listImagesFromBucket(String bucketId) {
		String[] projection = { MediaStore.Images.Media._ID };
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cur = mContext.getContentResolver().query(images, projection, Media.BUCKET_ID + "=?", new String[] { bucketId }, "");
		return cur;
	}

	private Cursor listImagesFromBucketFullProjection(String bucketId) {
		Uri images = Media.EXTERNAL_CONTENT_URI;
        Cursor cur = mContext.getContentResolver().query(images, MSIMGprojection,
                Media.BUCKET_ID + "=?", new String[] { bucketId }, "");
		return cur;
	}


	/**
	 * The HashSet removes the repeats that arise because each image row carries its bucket id. A
	 * null cursor gives an empty list.
	 */
	private List<String> listImageBucketsIds() {
		String[] projection = { Media.BUCKET_ID };
		Uri images = Media.EXTERNAL_CONTENT_URI;
		Cursor cur = mContext.getContentResolver().query(images, projection, "", null, "");

		if (cur == null) {
			return new ArrayList<>(0);
		}

		Set<String> bucketIds = new HashSet<>();
		try {
			if (cur.moveToFirst()) {
				int idCol = cur.getColumnIndexOrThrow(Media.BUCKET_ID);

				do {
					String id = cur.getString(idCol);
					bucketIds.add(id);

				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		return new ArrayList<>(bucketIds);
	}

	/**
	 * Groups rows by BUCKET_ID, keyed by that id. The first row seen for a bucket sets its display
	 * name and entries=1, and later rows only increment the count. For example, rows with ids 42,
	 * 42, 7 give {42: 2 entries, 7: 1 entry}.
	 */
	private HashMap<String, MediaStoreBucket> listImageBuckets() {
		String[] projection = { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.BUCKET_ID };
		Uri images = Media.EXTERNAL_CONTENT_URI;
		Cursor cur = mContext.getContentResolver().query(images, projection, "", null, "");

		if (cur == null) {
			return new HashMap<>(0);
		}
		HashMap<String, MediaStoreBucket> buckets = new HashMap<>();

		try {

			if (cur.moveToFirst()) {
				String bucket;
				int bucketColumn = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				int idCol = cur.getColumnIndexOrThrow(Media.BUCKET_ID);

				do {

					String id = cur.getString(idCol);
					bucket = cur.getString(bucketColumn);
					MediaStoreBucket b = buckets.get(id);
					if (b == null) {
						b = new MediaStoreBucket();
						b.displayName = bucket;
						b.id = id;
						b.entries = 1;
						buckets.put(id, b);
					} else {
						b.entries++;
					}

				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}

		return buckets;
	}

	/**
	 * Static because it needs only the parent URI, not the outer file system. init must run on a
	 * cursor before get.
	 */
	private static class MediaStoreImageURIAdapter implements CursorAdapter<VFSURI> {
		private VFSURI parent;
		private int idCol;

		public MediaStoreImageURIAdapter(VFSURI parent) {
			super();
			this.parent = parent;
		}

		@Override
		public void init(Cursor cursor) {
			idCol = cursor.getColumnIndexOrThrow(Media._ID);
		}

		@Override
		public VFSURI get(Cursor cursor) {
			long id = cursor.getLong(idCol);
			// Appends the row's _ID under the bucket's path, which produces the /bucketid/imageid
			// form that getURIParent later splits.
			VFSURI r = new VFSURI(1, parent.getPath(), Long.toString(id));

			return r;
		}
	}

	/**
	 * Non-static because each image object needs the outer file system and its overridable
	 * getImageName.
	 */
	private class MediaStoreImageVDOAdapter implements CursorAdapter<VirtualDataObject> {

		private MediaStoreImageAdapter mImg = new MediaStoreImageAdapter();

		private VFSURI parent;

		public MediaStoreImageVDOAdapter(VFSURI parent) {
			super();
			this.parent = parent;
		}

		@Override
		public void init(Cursor cursor) {
			mImg.init(cursor);
		}

		@Override
		public VirtualDataObject get(Cursor cursor) {
			MediaStoreImage img = mImg.get(cursor);

			VFSURI r = new VFSURI(1, parent.getPath(), Long.toString(img.id));

			VirtualDataObject_MSImage vdo = new VirtualDataObject_MSImage(VFS_MediaStoreImages.this, r, getImageName(img), img);

			return vdo;
		}

	}

	/**
	 * Caches all column indexes in init so that get does no name lookups per row. get before init
	 * would read column 0 for every field, because the int fields default to 0.
	 */
	private static class MediaStoreImageAdapter implements CursorAdapter<MediaStoreImage> {

		int cDATA, c_ID, cDATE_ADDED, cDATE_MODIFIED, cDATE_TAKEN, cDESCRIPTION, cDISPLAY_NAME, cIS_PRIVATE, cLATITUDE, cLONGITUDE, cMIME_TYPE, cMINI_THUMB_MAGIC, cORIENTATION, cPICASA_ID, cSIZE, cTITLE, cBUCKET_DISPLAY_NAME, cBUCKET_ID;

		@Override
		public void init(Cursor cursor) {
			c_ID = cursor.getColumnIndexOrThrow(Media._ID);

			cDATA = cursor.getColumnIndexOrThrow(Media.DATA);
			cDATE_ADDED = cursor.getColumnIndexOrThrow(Media.DATE_ADDED);
			cDATE_MODIFIED = cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED);
			cDATE_TAKEN = cursor.getColumnIndexOrThrow(Media.DATE_TAKEN);
			cDESCRIPTION = cursor.getColumnIndexOrThrow(Media.DESCRIPTION);
			cDISPLAY_NAME = cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME);
			cIS_PRIVATE = cursor.getColumnIndexOrThrow(Media.IS_PRIVATE);
			cLATITUDE = cursor.getColumnIndexOrThrow(Media.LATITUDE);
			cLONGITUDE = cursor.getColumnIndexOrThrow(Media.LONGITUDE);
			cMIME_TYPE = cursor.getColumnIndexOrThrow(Media.MIME_TYPE);
			cMINI_THUMB_MAGIC = cursor.getColumnIndexOrThrow(Media.MINI_THUMB_MAGIC);
			cORIENTATION = cursor.getColumnIndexOrThrow(Media.ORIENTATION);
			cPICASA_ID = cursor.getColumnIndexOrThrow(Media.PICASA_ID);
			cSIZE = cursor.getColumnIndexOrThrow(Media.SIZE);
			cTITLE = cursor.getColumnIndexOrThrow(Media.TITLE);
			cBUCKET_DISPLAY_NAME = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
			cBUCKET_ID = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);
		}

		@Override
		public MediaStoreImage get(Cursor cursor) {
			MediaStoreImage img = new MediaStoreImage();
			img.id = cursor.getLong(c_ID);

			img.data = cursor.getString(cDATA);
			img.dateAdded = cursor.getLong(cDATE_ADDED);
			img.dateModified = cursor.getLong(cDATE_MODIFIED);
			img.dateTaken = cursor.getLong(cDATE_TAKEN);
			img.description = cursor.getString(cDESCRIPTION);
			img.displayName = cursor.getString(cDISPLAY_NAME);
			img.isPrivate = cursor.getInt(cIS_PRIVATE);
			img.latitude = cursor.getDouble(cLATITUDE);
			img.longitude = cursor.getDouble(cLONGITUDE);
			img.mimeType = cursor.getString(cMIME_TYPE);
			img.miniThumbMagic = cursor.getInt(cMINI_THUMB_MAGIC);
			img.orientation = cursor.getInt(cORIENTATION);
			img.size = cursor.getLong(cSIZE);
			img.title = cursor.getString(cTITLE);
			img.bucketDisplayName = cursor.getString(cBUCKET_DISPLAY_NAME);
			img.bucketId = cursor.getString(cBUCKET_ID);
			img.picasaId = cursor.getString(cPICASA_ID);

			return img;
		}

	}

}
