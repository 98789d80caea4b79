package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.content.Context;
import android.os.Looper;

import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;

import java.util.List;

public class ImagesAdapter extends ThumbnailViewAdapter {

	public int getCurrentDirectoryPicListIndex() {
		return mFolderIdx;
	}

	/** the folder index that is displayed */
	private int mFolderIdx;

	/** the current list of pictures */
	private List<MediaStoreImageInfo> m_picList = null;

	public ImagesAdapter(Context con, WDYThumbnailExecutionEngine e) {
		super(con, e);
	}

	/**
	 * replacing the current picture list, must be called from UI thread
	 * 
	 * @param picList - the new pictures
	 */
	public final void updatePicList(List<MediaStoreImageInfo> picList, int folderIdx) {
		// Throws unless called on the main thread, because notifyDataSetChanged must reach the
		// list on the UI thread.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalStateException(
					"Somebody tries to update the PicList in a non-ui-thread");
		}

		m_picList = picList;
		mFolderIdx = folderIdx;
		notifyDataSetChanged();
	}

	public List<MediaStoreImageInfo> getCurrentPicList() {
		return m_picList;
	}

	@Override
	public int getCount() {
		return m_picList == null ? 0 : m_picList.size();
	}

	@Override
	public MediaStoreImageInfo getItem(int arg0) {
		// Throws if no list has been set yet, even though getCount then reports 0.
		return m_picList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
}
