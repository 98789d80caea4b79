/*
 * Starts drags out of the file picker. It takes the pressed or last pressed view and reuses one
 * simple drag view and one transferable across drags. The adapter item at the view's id goes into
 * the transferable as a single object, so containers are passed as themselves, not as their
 * children.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.VirtualDataObject;

public class DnD_EH_FilePicker extends ExportHandler {

	private DnDViewSimple mDnDViewAlbumsPhotos;
	private DnDTransferableImage mImgTrans = new DnDTransferableImage();
	private MVW_FilePicker mFilePicker;

	public DnD_EH_FilePicker(Context context, MVW_FilePicker filePicker) {
		super(context);
		mFilePicker = filePicker;
	}

	@Override
	public Transferable createTransferable(DragSource ds) {

		View pressedView = mFilePicker.getPressedView();
		if (pressedView == null) {
			pressedView = mFilePicker.getLastPresseView();
		}
		if (pressedView == null) {
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
			return null;
		}
		// The view id is taken as the adapter position; the drag view is created or refreshed only
		// when the pressed view is a DnDAbleView.
		int idx = pressedView.getId();
		if (pressedView instanceof DnDAbleView) {
			if (mDnDViewAlbumsPhotos == null) {
				mDnDViewAlbumsPhotos = new DnDViewSimple(mContext, (DnDAbleView) pressedView);
			} else {
				mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView) pressedView);
			}
		}

		Object o = mFilePicker.getAdapter().getItem(idx);
		if (o instanceof VirtualDataObject) {
			VirtualDataObject object = (VirtualDataObject) o;
			mImgTrans.set(object, mDnDViewAlbumsPhotos);
		}
		return mImgTrans;
	}

	@Override
	public boolean canExport(DragSource ds, DropTarget dt) {
		return true;
	}
}
