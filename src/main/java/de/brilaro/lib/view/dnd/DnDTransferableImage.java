/*
 * Carries either one media-store image or a list of them, plus the floating view drawn while
 * dragging. Each set call clears the other payload, so the supported flavor follows whichever set
 * was called last.
 */
package de.brilaro.lib.view.dnd;

import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DnDTransferableImage implements Transferable {

    public static final DataFlavor PICTURE_FLAVOR = new DataFlavor(MediaStoreImageInfo.class);
    public static final DataFlavor MULTIPLE_PICTURE_FLAVOR = new DataFlavor(ArrayList.class);
    public static final DataFlavor[] PICTURE_FLAVORS = {PICTURE_FLAVOR, MULTIPLE_PICTURE_FLAVOR};

    private MediaStoreImageInfo mImg;
    private List<MediaStoreImageInfo> mImages;
    private DnDView mDnD;

    public void set(MediaStoreImageInfo img, DnDView v) {
        mImg = img;
        mImages = null;
        mDnD = v;
    }

    public void set(List<MediaStoreImageInfo> images, DnDView v) {
        mImages = images;
        mImg = null;
        mDnD = v;
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {

        // The list wins whenever it is set; the requested flavor is not consulted here.
        if (mImages != null) {
            return mImages;
        }

        return mImg;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return PICTURE_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Example: after set(list, v) only MULTIPLE_PICTURE_FLAVOR is supported; after set(img, v)
        // only PICTURE_FLAVOR is.
        if (flavor.equals(MULTIPLE_PICTURE_FLAVOR)) {
            return mImages != null;
        }
        return flavor.equals(PICTURE_FLAVOR) && mImages == null;
    }

    @Override
    public DnDView getDnDView() {
        return mDnD;
    }

}
