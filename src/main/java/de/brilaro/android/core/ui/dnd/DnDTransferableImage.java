/*
 * Holds either one VirtualDataObject or a list of them, plus the DnDView used for drag feedback.
 * Each set call clears the other form, so only one form is held at a time.
 */
package de.brilaro.android.core.ui.dnd;

import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.lib.view.dnd.UnsupportedFlavorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Transferable which holds {@link VirtualDataObject} images or a {@link List} of the given type.
 */
public class DnDTransferableImage implements Transferable {

    public static final DataFlavor PICTURE_FLAVOR = new DataFlavor(VirtualDataObject.class);
    /**
     * Flavors compare by class name, so this one matches any DataFlavor built from ArrayList.
     */
    public static final DataFlavor MULTIPLE_PICTURE_FLAVOR = new DataFlavor(ArrayList.class);
    public static final DataFlavor[] PICTURE_FLAVORS = new DataFlavor[]{PICTURE_FLAVOR, MULTIPLE_PICTURE_FLAVOR};

    private VirtualDataObject mSinglePhoto;
    private List<VirtualDataObject> mMultiplePhotos;
    private DnDView mDnD;

    public void set(VirtualDataObject photo, DnDView dnd) {
        mSinglePhoto = photo;
        mMultiplePhotos = null;
        mDnD = dnd;
    }

    public void set(List<VirtualDataObject> photos, DnDView dnd) {
        mMultiplePhotos = photos;
        mSinglePhoto = null;
        mDnD = dnd;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The requested flavor is not checked: the list is returned whenever one is set, otherwise
        // the single object.
        if (mMultiplePhotos != null) {
            return mMultiplePhotos;
        } else {
            return mSinglePhoto;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return PICTURE_FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the flavor matching the stored form counts as supported. Before any set call, the
        // single flavor counts as supported.
        if (flavor.equals(MULTIPLE_PICTURE_FLAVOR)) {
            return mMultiplePhotos != null;
        } else return flavor.equals(PICTURE_FLAVOR) && mMultiplePhotos == null;
    }

    @Override
    public DnDView getDnDView() {
        return mDnD;
    }
}
