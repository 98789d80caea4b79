package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import de.brilaro.lib.api.android.API10;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.SystemUtils;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BitmapGenerator {
	

    
	/**
	 * If a different bitmap type as specifed by the target is needed for the generator
	 * @return
	 */
	public Bitmap.Config getSourceBitmapConfig() {
		return Bitmap.Config.RGB_565;
	}
	
	/**
	 * Should return true if this type of generated bitmap needs an alphachannel
	 * @return
	 */
	public boolean needsTransparency() {
		return false;
	}
	
	/**
	 * If this generator always generates on each call to the method {@link #generateBitmap(ManagedBitmap, GeneratorOptions)}
	 * the same bitmap or if it an image which is generated on the fly and needs to be
	 * recorded the generator may decide itself to persist this information during 
	 * {@link #generateBitmap(ManagedBitmap, GeneratorOptions)} by itself (return false here).
	 * 
	 * Or it may me the case, that the generator depends on more information to exist
	 * (for example the existence of some other imagefiles (returning false will force the manager 
	 * to first call the other imagegenerators to check if this generator can do anything)
	 * 
	 * 
	 * @return
	 */
	public boolean needsImmediateGeneration() {
		return true;
	}

    /**
     * A generator may return true if he uses a very expensive algorithm
     * to generate the generator information (otherwise the real thumbnail will
     * expensively be generated twice)
     * @return
     */
    public boolean needsHighQuality() {
        return false;
    }
	
	/**
	 * Byte size of one generated square thumbnail; for example, 128 px at ARGB_8888 gives
	 * 128*128*4 = 65536 bytes.
	 */
	public int getGeneratedBitmapSize() {
		Bitmap.Config cfg = getGeneratedBitmapConfig();
		int wh = getQuadraticThumbnailSize();
		int pixelSizeByte = -1;
		switch (cfg) {
		case ARGB_8888:
				pixelSizeByte = 4;
			break;
		case ARGB_4444:
			// since Android 4.4 (API 19) such bitmaps are created as ARGB_8888
			pixelSizeByte = APIAbstractionLayer.SDK_CURRENT >= 19 ? 4 : 2;
			break;
		case ALPHA_8:
			pixelSizeByte = 1;
			break;
		case RGB_565:
			pixelSizeByte = 2;
			break;
		// Unknown configs leave the per-pixel size at -1, which yields a negative result.
		default:
			break;
		}
		return wh*wh*pixelSizeByte;
	}
	

	public  abstract Bitmap.Config getGeneratedBitmapConfig();

	
	public abstract int getGeneratorType();
	public abstract int getGeneratorVersion();
	public abstract int getQuadraticThumbnailSize();
	
	
    
	public abstract void getNeededSourceBitmapSize(IntPointer width, IntPointer height);
	
    /**
     * Generates the bitmap of this generator from the given source.
     * @param src
     * @return
     */
    public abstract GeneratorResult generateBitmap(ManagedBitmap src, GeneratorOptions options);



    /**
     * Per-call generation parameters.
     */
    public static class GeneratorOptions {

		//not null, if you need to continue, otherwise abort
		public ReentrantLock processingLock;

		/**
		 * If a 'normal' quadratic thumbnail should be generated - may contain a variable
		 * not already defined quadratic thumbnail size. The thumbnailsize should anytime
		 * be used, the default size is saved in the getQuadraticThumbnailSize() method
		 */
		public boolean noQuadratic;
		/**
		 * -1 means no override; the generator's getQuadraticThumbnailSize() applies instead.
		 */
		public int quadraticThumbnailSize = -1;
    }
    
    

    private static final boolean	SHOW_DEBUG			= false;
    /**
     * Use android mediastore for images in a system fold
     */
	private static final boolean 	USE_ANDROID_MEDIASTORE 	= false;


	/**
     * uglylock lock.
     */
    private static final boolean USE_UGLYLOCK = false;
    private static final ReentrantLock uglyLock	= new ReentrantLock();



	/**
     * Scales the given bitmap {@code src} to {@code maxHeightOrWidth}
     * of its longest axis - so the longest axis is at most pxSize long,
     * the ratio is preserved.
     * @param src
     * The source bitmap to be resized
     * @param maxHeightOrWidth
     * The size of its longest side 
     * @param type 
     * @return
     * The resized bitmap {@code src} - this result can be the original src in memory
     */
    public static ManagedBitmap scale(ManagedBitmap src, int maxHeightOrWidth, Bitmap.Config type) {
    	
    	// Results are always scaled to exactly maxHeightOrWidth on the long side, enlarging small
    	// inputs as well.
    	if(src == null) throw new IllegalArgumentException("the given src bitmap is null");

    	ManagedBitmap fineScaled = null;
    	ManagedBitmap	roughScaled	= src;


    	int maxsize = 0;
    	if (roughScaled.getHeight() > roughScaled.getWidth()) {
    		maxsize = roughScaled.getHeight();
    	} else {
    		maxsize = roughScaled.getWidth();
    	}

    	// When the long side already matches, src itself is returned and no copy is made.
    	if (maxsize != maxHeightOrWidth) {
	    	
    		// Example: 1000x750 scaled to 200 gives a factor of 5, so the result is 200x150. A
    		// square input takes the else branches and both sides become size/factor.
    		final float detailFac = (float) maxsize / maxHeightOrWidth;
    		// The short side is truncated, not rounded.
    		final int nwidth =
                    (roughScaled.getHeight() < roughScaled.getWidth()) ? maxHeightOrWidth
    			: (int) (roughScaled.getWidth() / detailFac);
    		final int nheight =
                    (roughScaled.getHeight() > roughScaled.getWidth()) ? maxHeightOrWidth
    			: (int) (roughScaled.getHeight() / detailFac);

    		
		   	fineScaled = WDYBitmapFactory.getBitmapFactory().createScaledBitmap(roughScaled.getBitmap(), nwidth, nheight, true, "BitmapGenerator.scale.fineScaled");
    		roughScaled	= fineScaled;
    	}
    	
    	return roughScaled;
    }
    
    
	
    @Override
    public String toString() {
    	return getClass().getName() + " with type="+getGeneratorType();
    }
    
	/**
	 * Use a two step loading algorithm. In a first step
	 * a faster load is done but with the size guaranteed to be bigger than needed.
	 * Afterwards a finescale is done.
	 * 
	 * @param maxHeightOrWidth
	 * The desired maximum size of the border of the image
	 * @return
	 */
	public static final ManagedBitmap loadScaledBitmap(IVirtualImageFileProvider sfp, String fname, int maxHeightOrWidth, Bitmap.Config bmapType, boolean autoRotate, boolean optimzeMemory) {
		
		if (fname == null)
			throw new IllegalArgumentException("fname is null");
		
		ManagedBitmap fineScaled;
		ManagedBitmap	roughScaled = null;
		
		// Always -1, so the media store branch below never runs and sfp may be null, as
		// loadFastestScaled passes.
		int mediastoreType = -1;
		
		if (mediastoreType != -1) {
			try {
				long origId = sfp.get(fname).getID();
				roughScaled = WDYBitmapFactory.getBitmapFactory().loadOrDecodeMiniKindWithMediaStore(sfp.getApplication(), origId, "BitmapGenerator.loadScaledBitmap.mediaStore");
				
			}
			catch (Exception e) {
				Log.e(BitmapGenerator.class, e, "can't aquire bitmap through mediastore in res ", maxHeightOrWidth, " for ", fname);
			}
		}
		
		if (roughScaled == null) {
			if (optimzeMemory){
				// Preferred memory-saving decoder; if it yields null, the sample-size decode below
				// is used instead.
				roughScaled = WDYBitmapFactory.getBitmapFactory().decodeScaledFile(fname,maxHeightOrWidth,
						false, 0, bmapType, "BitmapGenerator.loadScaledBitmap.decodeScaledFile");
			}
			if (roughScaled == null) {
				// very memory consuming: decode with a power of two sampling factor
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fname, opts);
				int maxsize = 0;
				
				if (opts.outHeight > opts.outWidth) {
					maxsize = opts.outHeight;
				} else {
					maxsize = opts.outWidth;
				}
				
				// Integer division rounds down, so the decoded long side is never below
				// maxHeightOrWidth, for example 3000/800 gives 3 and a long side of 1000. The
				// decoder may reduce this further to a power of two.
				int samplingFac = maxsize / maxHeightOrWidth;
				// Images already smaller than the target give 0, which is raised to 1 so the image
				// is decoded at full size.
				if (samplingFac <= 0) {
					samplingFac = 1;
				}

				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = bmapType;
				if(APIAbstractionLayer.SDK_CURRENT>=10)API10.BitmapOptions_setInPreferQualityOverSpeed(opts, true);
	
				opts.inSampleSize = samplingFac;
	
				// decode the file to an Android Bitmap			
				roughScaled = WDYBitmapFactory.getBitmapFactory().decodeFile(fname, opts, "BitmapGenerator.loadScaledBitmap.decodeFile");
			}
		}
		 
		if (roughScaled == null) {
			Log.w(BitmapGenerator.class,"failed to create a rough scaled bitmap from "+fname);
			fineScaled = null; //now nothing to do
		} else {
			// The decoders may return a different config; the copy ensures the requested one and
			// frees the original.
			if(roughScaled.getBitmap().getConfig()!=bmapType){
				Bitmap tmp = roughScaled.getBitmap().copy(bmapType,true);
				roughScaled.recycle();
				roughScaled = WDYBitmapFactory.getBitmapFactory().wrapBitmap(tmp,true,"converted roughScaled");
			}
			int angle = 0;

			if (autoRotate)
				angle = WDYBitmapFactory.getBitmapFactory().getEXIFRotationAngle(fname);
			
			try {

				int maxsize = 0;
				if (roughScaled.getHeight() > roughScaled.getWidth()) {
					maxsize = roughScaled.getHeight();
				}
				else {
					maxsize = roughScaled.getWidth();
				}

				float detailFac = (float) maxsize / maxHeightOrWidth;

				int nwidth =
                    (roughScaled.getHeight() < roughScaled.getWidth()) ? maxHeightOrWidth
						: (int) (roughScaled.getWidth() / detailFac);
				int nheight =
                    (roughScaled.getHeight() > roughScaled.getWidth()) ? maxHeightOrWidth
						: (int) (roughScaled.getHeight() / detailFac);

				
				// The matrix step is skipped when neither size nor rotation changes, and
				// roughScaled itself is returned.
				if (nwidth != roughScaled.getWidth()
						|| nheight != roughScaled.getHeight()
						|| angle != 0) {

					float scaleFac = (float) maxHeightOrWidth / maxsize;
					Matrix mat = new Matrix();
					// preScale after preRotate means the bitmap is scaled first and then rotated.
					mat.preRotate(angle);
					mat.preScale(scaleFac, scaleFac);
					
					
					fineScaled = WDYBitmapFactory.getBitmapFactory().createBitmap(
							roughScaled.getBitmap(),
							0,
							0,
							roughScaled.getWidth(),
							roughScaled.getHeight(),
							mat, true, "BitmapGenerator.loadScaledBitmap.finescaled"
							);
					
					// createBitmap can return its input unchanged; it is only recycled when it is
					// a distinct bitmap.
					if(fineScaled!=null && fineScaled.getBitmap() != roughScaled.getBitmap()){
						roughScaled.recycle();
					}
				}
				else {
					fineScaled = roughScaled;
				}

			}
			catch (Throwable e) {
				throw e;
			}
		}
	
		return fineScaled;
	}



	/**
	 * Tries, cheapest first: the EXIF thumbnail, then the media store thumbnail, then a full
	 * decode at 75% of the requested size. The result is not scaled to maxHeightOrWidth and may be
	 * null.
	 */
	public static final ManagedBitmap loadFastestScaled(IVirtualImageFileProvider ctx, String fname, int maxHeightOrWidth, Bitmap.Config bmapType, boolean useExifOnSlowDevices) {
		
		ManagedBitmap result = null;

		APIAbstractionLayer.ExifInterface exifInterface = null;
		try {
			exifInterface = APIAbstractionLayer.getAPI().getExifInterface(fname);
		} catch (Exception e) {
			Log.w(BitmapGenerator.class, "problem loading exif from "+fname);
		}
		/* get exif thumbnail - only on slow devices that also may have a slow storage
		 */
		if (useExifOnSlowDevices && SystemUtils.BOGO_MIPS < 1000f && SystemUtils.PROCESSORS ==1) {
			try {
				byte[] data = exifInterface.getThumbnail();
					if(data!=null) {
					result = WDYBitmapFactory.getBitmapFactory().decodeByteArray(data, 0, data.length, "BitmapGenerator.loadFastestScaled.exif.decodeByteArray");
					if (result == null){
						Log.d(BitmapGenerator.class,"no image could be decoded from exif data");
					} else Log.d(BitmapGenerator.class,"got exif thumb ",result.getWidth(),"x",result.getHeight());
				}

			} catch (Exception e) {
				Log.e(BitmapGenerator.class, e, "exif bitmap invalid");
			}	

		}
		
		// ask the media store for a cached thumbnail of the image
		if(result == null) {
			try {
				long origId = ctx.get(fname).getID();
				result = WDYBitmapFactory.getBitmapFactory().loadOrDecodeMiniKindWithMediaStore(ctx.getApplication(), origId, "BitmapGenerator.loadFastestScaled.mediastore");	
			} catch (Exception e) {
				Log.e(BitmapGenerator.class, e, "mediaStore getthumbnail bitmap invalid");
			}
		}
		
		
		if (result == null) {
			// For example, 400 becomes 300. The source is passed as null, which works only because
			// loadScaledBitmap never uses the media store branch.
			result = loadScaledBitmap(null, fname, Math.round(maxHeightOrWidth*0.75f), bmapType, false, false);
		}
		
		if(result == null){
			result = null;
		} else {
		
			// Rotation is applied to whichever source succeeded. loadScaledBitmap was called
			// without auto-rotate, so this does not rotate twice.
			int angle = WDYBitmapFactory.getBitmapFactory().getEXIFRotationAngle(fname);
	
			if(angle != 0){
				ManagedBitmap fineScaled = null;
				try {
	
					Matrix mat = new Matrix();
					mat.preRotate(angle);
					
					
					fineScaled = WDYBitmapFactory.getBitmapFactory().createBitmap(
							result.getBitmap(),
							0,
							0,
							result.getWidth(),
							result.getHeight(),
							mat, true, "BitmapGenerator.loadFastestScaled.finescaled"
							);
					if(fineScaled!=null && fineScaled.getBitmap() != result.getBitmap()){
						result.recycle();
					}
				}
				catch (Throwable e) {
					throw e;
				}
				result = fineScaled;
			}
		}
		return result;
	}
}
