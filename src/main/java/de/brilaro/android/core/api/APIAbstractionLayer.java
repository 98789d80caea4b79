/*
 * Picks, from the running SDK level, one of four implementations of a small platform interface:
 * scroll bar fading, image thumbnails, region decoding and the external files directory. Each step
 * up the chain Impl5, Impl8 and Impl11 overrides only the calls its level makes possible and
 * inherits the rest. Impl4 stands alone but shares its path-building helper with Impl5. Callers
 * get an instance from getAPI and must handle the null region decoder and null thumbnail returned
 * on older levels.
 */
package de.brilaro.android.core.api;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class APIAbstractionLayer extends API
{
	public interface APIAbstraction
	{
		/**
		 * Meant as the type argument of getExternalFilesDir; Impl4 and Impl5 use it as a subfolder
		 * name, while Impl8 and Impl11 ignore it.
		 */
		public static final String DIRECTORY_DOWNLOADS = "downloads";
		public static final String DIRECTORY_CACHE = "cache";

		File getExternalFilesDir(Context context, String type);
		
		HorizontalScrollView getHorizontalScrollView(android.widget.HorizontalScrollView scrollView);
		ScrollView getScrollView(android.widget.ScrollView scrollView);
		Thumbnails getMediaStore_Images_Thumbnails();
		BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor descriptor, boolean isShareable) throws IOException;
	}
	
	public interface HorizontalScrollView
	{
		void setScrollbarFadingEnabled(boolean b);
	}
	public interface ScrollView
	{
		void setScrollbarFadingEnabled(boolean b);
	}
	
	public interface Thumbnails
	{
		/**
		 * foo is passed unchanged to MediaStore as the thumbnail kind.
		 */
		Bitmap getThumbnail(ContentResolver cr,long id, int foo, BitmapFactory.Options options);
	}
	public interface ExifInterface
	{
		/**
		 * These values match the numbers of the EXIF orientation tag, so rotations and flips are
		 * not in numeric order.
		 */
		public static final int ORIENTATION_UNDEFINED = 0;
		public static final int ORIENTATION_NORMAL = 1;
		public static final int ORIENTATION_ROTATE_90 = 6;
		public static final int ORIENTATION_ROTATE_180 = 3;
		public static final int ORIENTATION_ROTATE_270 = 8;
		public static final int ORIENTATION_FLIP_HORIZONTAL = 2;
		public static final int ORIENTATION_FLIP_VERTICAL = 4;
		public static final int ORIENTATION_TRANSPOSE = 5;
		public static final int ORIENTATION_TRANSVERSE = 7;
		
		/** Type is String!*/
		public static final String TAG_ORIENTATION = "Orientation";

		String getAttribute(String key);

		int getAttributeInt(String key, int defaultValue);
		
		byte[] getThumbnail();
	}
	
	public interface BitmapRegionDecoder
	{
		/**
		 * 
		 * @param rect
		 * @param options
		 * @return Do not reuse this instance but assign it to a new variable!
		 */
		Bitmap decodeRegion(Rect rect, BitmapFactory.Options options);

		/**
		 * Do not reuse this object after calling recycle
		 */
		void recycle();
	}
	
	/**
	 * Levels 4 to 9 get older implementations; every other level, including 10 and anything
	 * below 4, falls through to Impl11.
	 */
	public static APIAbstraction getAPI()
	{
		// Reads the same platform field that backs SDK_CURRENT.
		int version = android.os.Build.VERSION.SDK_INT;
		
		switch(version)
		{
			case API.SDK_4_DONUT_16: 
				return new APIAbstractionImpl4();
				
			case API.SDK_5_ECLAIR_20:
				return new APIAbstractionImpl5();
				
			// Levels 6 and 7 get the same implementation as level 5.
			case 6:
				return new APIAbstractionImpl5();
			
			case 7:
				return new APIAbstractionImpl5();
				
			// Levels 8 and 9 fall through to Impl8, which still returns a null region decoder.
			case 8:
			case 9:
				return new APIAbstractionImpl8();
				
			case API.SDK_11_HONEYCOMB_30:
				return new APIAbstractionImpl11();

			


		}
		
		// Impl11 calls BitmapRegionDecoder, which first exists in SDK 10; levels 8 and 9 get
		// Impl8 above instead.
		return new APIAbstractionImpl11();
	}
	
	/**
	 * Below level 5 the fading setter does nothing and the thumbnail and region decoder calls
	 * return null.
	 */
	private static class APIAbstractionImpl4 implements APIAbstraction
	{
		@SuppressWarnings("unused")
		@Override
		public HorizontalScrollView getHorizontalScrollView(
				final android.widget.HorizontalScrollView scrollView)
		{
			return new HorizontalScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean b)
				{
				}
			};
		}

		@SuppressWarnings("unused")
		@Override
		public ScrollView getScrollView(final android.widget.ScrollView scrollView)
		{
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean b)
				{
				}
			};
		}
		
		@SuppressWarnings("unused")
		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail(ContentResolver cr, long id, int foo, BitmapFactory.Options options)
				{
					// not supported on this API level
					return null;
				}
			};

		}
		
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor descriptor,
				boolean isShareable)
		{
			// Callers must check for null before decoding.
			return null;
		}

		@Override
		public File getExternalFilesDir(Context context, String type)
		{
			return getExternalWrap(context, type);
		}
		
		/**
		 * Builds <external root>/Android/data/<package>/<type>; for example, DIRECTORY_DOWNLOADS
		 * gives ".../<package>/downloads". A null type makes the File constructor throw
		 * NullPointerException.
		 */
		protected static File getExternalWrap(Context context, String type)
		{
			File dir = null;
			
			File ext = Environment.getExternalStorageDirectory();
			
			String package_src = context.getPackageName();
			
			
			File conrootdir = new File(ext,"Android/data");
			File sp = new File(conrootdir,package_src);
			dir = new File(sp,type);
			
			// Creates the directory only when it is missing.
			if(!dir.exists())
			{
				UtilFile.mkDirs(dir);
			}
			
			// Checks again after mkDirs; the directory is returned even if it could not be
			// created, with only a warning logged.
			if(!dir.exists())
			{
				Log.w(APIAbstractionImpl4.class, "can't create ExternalfilesDir "+dir);				
			}
			
			return dir;
		}
	 
	}
	
	/**
	 * Forwards to the real widgets and to MediaStore, which are available from level 5 on.
	 */
	private static class APIAbstractionImpl5 implements APIAbstraction
	{
		@SuppressLint("NewApi")
		@Override
		public HorizontalScrollView getHorizontalScrollView(
				final android.widget.HorizontalScrollView scrollView)
		{
			return new HorizontalScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean b)
				{
					// Acts on the widget captured when the wrapper was created.
					scrollView.setScrollbarFadingEnabled(b);
				}
			};
		}

		@SuppressLint("NewApi")
		@Override
		public ScrollView getScrollView(final android.widget.ScrollView scrollView)
		{
			return new ScrollView()
			{
				@Override
				public void setScrollbarFadingEnabled(boolean b)
				{
					scrollView.setScrollbarFadingEnabled(b);
				}
			};
		}
		
		@SuppressLint("NewApi")
		@Override
		public Thumbnails getMediaStore_Images_Thumbnails()
		{
			return new Thumbnails()
			{
				@Override
				public Bitmap getThumbnail(ContentResolver cr, long id, int foo, BitmapFactory.Options options)
				{
					return MediaStore.Images.Thumbnails.getThumbnail(cr, id, foo, options);
				}
			};

		}
		
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor descriptor,
				boolean isShareable) throws IOException
		{
			// Region decoding is still not offered at this level, so the result is null.
			return null;
		}


		@Override
		public File getExternalFilesDir(Context context, String type)
		{
			// Reuses the Impl4 path construction, including its directory creation.
			return APIAbstractionImpl4.getExternalWrap(context, type);
		}

	}
	
	/**
	 * Changes only the files directory and inherits everything else from Impl5.
	 */
	private static class APIAbstractionImpl8 extends APIAbstractionImpl5
	{
			@Override
			public File getExternalFilesDir(Context context, String type)
			{
				// type is ignored here, so the platform's single files directory is returned, with
				// no subfolder.
				return APIAbstractionImpl8.getFroyoWrap(context);
			}
			
			@SuppressLint("NewApi") 
			private static File getFroyoWrap(Context context) 
			{
				return context.getExternalFilesDir(null);
			}
	}
	
	/**
	 * Adds real region decoding and inherits the level 8 files directory and the level 5 widget
	 * and thumbnail wrappers.
	 */
	private static class APIAbstractionImpl11 extends APIAbstractionImpl8
	{
		@SuppressLint("NewApi")
		@Override
		public BitmapRegionDecoder getBitmapRegionDecoder(final FileDescriptor fd,
				final boolean isShareable) throws IOException
		{
			return new BitmapRegionDecoder()
			{
				@SuppressLint("NewApi")
				private android.graphics.BitmapRegionDecoder decoder = android.graphics.BitmapRegionDecoder.newInstance(fd, isShareable);

				@Override
				public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options)
				{
					return decoder.decodeRegion(rect, options);
				}

				@Override
				public void recycle()
				{
					// Releases the platform decoder; the wrapper keeps its reference.
					decoder.recycle();
				}
				
			};
		}

	}
}
