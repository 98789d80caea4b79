package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;

import de.brilaro.lib.io.nfs.HashCode;
import de.brilaro.lib.utils.Externalizable;

import java.io.IOException;

/**
 * Persistence of bitmaps and optional extra data keyed by an image hash.
 */
public interface BitmapStore {

	public void saveBitmap(HashCode imgHash, Bitmap bm, Externalizable extra) throws IOException;

	/**
	 * Fills bmProperties so a caller can allocate a matching bitmap before calling loadBitmap.
	 */
	public void loadBitmapBasicProperties(HashCode imgHash, BitmapProperties bmProperties) throws IOException;
	
	/**
	 * 
	 * @param imgHash
	 * @param fillMe
	 * The bitmap must be created with the exact size and the the returned "{@linkplain BitmapProperties#outWidth}"  and "{@linkplain BitmapProperties#outHeight}" value.
	 * 
	 * @return
	 * @throws IOException
	 */
	public Bitmap loadBitmap(HashCode imgHash, Bitmap fillMe) throws IOException;
	
	/**
	 * Returns the extra object that was stored with saveBitmap for this hash.
	 */
	public Externalizable loadBitmapExtra(HashCode imgHash) throws IOException;
	
	
	
	/**
	 * Returns true, if a bitmap with the given imgHash exists
	 * @param imgHash
	 * @return
	 */
	public boolean existBitmap(HashCode imgHash);
	
}
