/*
 * Thumbnail contract with a readable, replaceable Bitmap and an associated GenericImageLookup.
 */
package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;

public interface BitmapThumbnail {

    public abstract Bitmap getBitmap();

    public abstract void setBitmap(Bitmap bitmap);

    public abstract GenericImageLookup getImageLookup();

}
