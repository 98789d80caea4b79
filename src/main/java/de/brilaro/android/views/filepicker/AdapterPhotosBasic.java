package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;


import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.IViewImageLazy;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The goal of this Adapter is to make the Users life easier and reduce the code-duplication, <br>
 * in an easier Way, than in the MVW_PhotoGrid (either you can <br>
 * only add references to VirtualDataObjects, but not to the rest, <br>
 * like to strings for example. If you want to do that, you would either<br>
 * implement the specific code in every Adapter, you develop (and thats<br>
 * not well structured) or in other words: this is a generic part, for adapters class., <br>
 * with the goal, that the Usercode is as lean, as possible<br>
 * <br>
 * If you add Photos, which can be load from the local storage, don't forget <br>
 * to handle them in the {@link #setSize(IViewImageLazy, int)}, AND the {@link #getView(int, View, ViewGroup)} <br>
 * method in the {@link #mBitmapStorage} Otherwise you get <br>
 * an exception <br>
 * <br>
 * You can use a fixed size with this Adapter, simply define them in the <br>
 * constructor. If you turned the size to auto, it is recommended not to show the <br>
 * MVW_SmartList in a WrapContent - Widging (ScrollView, FlowPager, etc..) <br>
 * <br>
 * 
 */
public abstract class AdapterPhotosBasic<VP extends IViewImageLazy> extends MVAbsAdapter implements IAdapterFixedViewSize, IAdapterViewSize {

	private final static boolean DEBUG = false;

	protected Context mContext;
	private final int mBmpWidth;
	private final int mBmpHeight;
	private Bitmap mBitmapLoading;
	private Bitmap mBitmapError;

	protected final boolean mIsSizeFixed;
	private BitmapStorage mBitmapStorage;

	protected List<VirtualDataObject> mPhotos = null;

	protected boolean mShowSelection = false;
	private boolean mLoadSizeIfFixed = false;

	/**
	 * Auto-size mode: -1 for both sizes marks them as not fixed, and views get sized per photo in
	 * setSize.
	 */
	public AdapterPhotosBasic(Context context) throws IOException {
		this(context, -1, -1, false);
	}

	public AdapterPhotosBasic(Context context, int bmp_width, int bmp_height) throws IOException {
		this(context, bmp_width, bmp_height, true);
	}

	/**
	 * The stored mBmpWidth/mBmpHeight keep the raw arguments, which may be -1. Only the locals
	 * fall back to 140dp, so the storage and the placeholder bitmaps always get a positive size.
	 */
	private AdapterPhotosBasic(Context context, int bmp_width, int bmp_height, boolean fixedSize) throws IOException {
		mContext = context;
		mBmpWidth = bmp_width;
		mBmpHeight = bmp_height;
		mIsSizeFixed = fixedSize;

		if (bmp_width <= 0) {
			bmp_width = UIProperties.dipToPix(140);
		}

		if (bmp_height <= 0) {
			bmp_height = UIProperties.dipToPix(140);
		}

		// Order matters: these are abstract factory calls made from the constructor, so subclass
		// fields are not yet initialised when they run.
		mBitmapStorage = createBitmapStorage(context, bmp_width, bmp_height);
		mBitmapLoading = createBitmapLoading(getBmpLoadingWidth(bmp_width), getBmpLoadingHeight(bmp_height));
		mBitmapError = createBitmapError(getBmpErrorWidth(bmp_width), getBmpErrorHeight(bmp_height));
	}

	public View getViewInThread(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public int getCount() {
		if (mPhotos == null)
			return 0;
		return mPhotos.size();
	}

	@Override
	public VirtualDataObject getItem(int position) {
		// Only the upper bound is checked. A null mPhotos or a negative position throws.
		if (position >= mPhotos.size()) {
			return null;
		} else {
			return mPhotos.get(position);
		}
	}

	public void clear() {
		if (mPhotos != null) {
			mPhotos.clear();
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Never read or incremented in this class.
	 */
	private static int mViewsCreated = 0;

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		VP photo = null;
		// Without a recycled view a new one is built with the shared loading and error bitmaps. A
		// recycled view is assumed to be a VP, since getViewTypeCount is 1.
		if (convertView == null) {
			photo = createPhotoView(mContext, mBitmapLoading, mBitmapError);
		} else {
			photo = (VP) convertView;
		}

		// The old bitmap is taken off the view and handed to the storage, which may reuse it for
		// the new position instead of allocating.
		Bitmap bmp = photo.getBitmapAndNullIt();
		// Throws if mPhotos is null. An out-of-range position only logs, and the view keeps no
		// bitmap.
		if (mPhotos.size() > position) {
			bmp = mBitmapStorage.getBitmap(mPhotos.get(position), bmp);
			photo.setBitmap(bmp);
		} else {
			Log.w(getClass(), "ooooh noooo III, tried to enter a unknown Position: " + position + " mPhotos.size()= " + mPhotos.size());
		}

		// nur wenn nicht fixiert
		if (!mIsSizeFixed && !photo.hasFinishedLoading())
			setSize(photo, position);

		prepareView(photo, position);

		return photo.getView();
	}

	protected abstract VP createPhotoView(Context context, Bitmap loading, Bitmap error);

	protected abstract void prepareView(VP photo, int position);

	protected abstract Bitmap createBitmapLoading(int bmp_loading_width, int bmp_loading_height);

	protected abstract Bitmap createBitmapError(int bmp_loading_width, int bmp_loading_height);

	protected abstract BitmapStorage createBitmapStorage(Context context, int bmp_width, int bmp_height) throws IOException;

	protected int getBmpLoadingWidth(int bmp_width) {
		return bmp_width;
	}

	protected int getBmpLoadingHeight(int bmp_height) {
		return bmp_height;
	}

	protected int getBmpErrorWidth(int bmp_width) {
		return bmp_width;
	}

	protected int getBmpErrorHeight(int bmp_height) {
		return bmp_height;
	}

	public void setLoadSizeIfFixed(boolean size) {
		mLoadSizeIfFixed = size;
	}

	// set the Size of the given Object
	private final void setSize(VP photo, int position) {

		// Fixed size without mLoadSizeIfFixed skips all decoding and uses the constructor size
		// directly.
		if ((!mLoadSizeIfFixed) && mIsSizeFixed) {
			photo.setBitmapSize(mBmpWidth, mBmpHeight);
			return;
		}

		VirtualDataObject photodata = null;

		int height, width;

		try {
			photodata = mPhotos.get(position);
			String absolutepath = null;

			// important, first check the abstraction OperationImageSize, thus does not need the File.. and we will do this!
			if (photodata.hasAbstraction(OperationImageSize.class)) {
				OperationImageSize imagesize = photodata.getAbstraction(OperationImageSize.class);
				width = imagesize.getImageSizeRotated().getWidth();
				height = imagesize.getImageSizeRotated().getHeight();
			} else {
				// ok, we were not lucky, now it has to be a local file
				absolutepath = photodata.getAbstraction(OperationLocalFile.class).getAbsolutePath();
				// and decode the values of the Size
				try {
					Dimension dim = BitmapFactoryFactory.getFactory().decodeBitmapSize(absolutepath, true);
					width = dim.getWidth();
					height = dim.getHeight();
				} catch (IOException e) {
					e.printStackTrace();
					// hmm, in this case we don't know the file though ...
					// stop it, if there is an error ...
					if (mBmpHeight < 1) {
						return;
					}

					height = mBmpHeight;
					width = mBmpWidth;
				}
			}

			int size_to_set_width;
			int size_to_set_height;
			// set the size to normal
			float scale = 1;

			// now we have the Size and just have to calculate it
			if (mBmpHeight > 0) {
				// now we cast the Height not to have rounding Error's
				scale = (float) mBmpHeight / ((float) height);
				if ((width * scale) > mBmpWidth) {
					// only works on positive Values, we don't want to scale
					// 180° ;)
					scale = ((float) mBmpWidth) / ((float) width);
				}
			}

			// With no positive mBmpHeight the scale stays 1 and the photo keeps its native size.
			size_to_set_height = (int) ((float) height * scale);
			size_to_set_width = (int) ((float) width * scale);
			photo.setBitmapSize(size_to_set_width, size_to_set_height);
		} catch (Throwable t) {
			t.printStackTrace();
			photo.setBitmapSize(mBmpWidth, mBmpHeight);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getSize(int postion, View convertView, ViewGroup parent) {
		VP photo = null;
		if (convertView == null) {
			photo = createPhotoView(mContext, mBitmapLoading, mBitmapError);
		} else {
			photo = (VP) convertView;
		}
		setSize(photo, postion);
		return photo.getView();
	}

	/**
	 * Use if needed
	 */
	public void destroy() {
		mBitmapStorage.destroy();
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public List<VirtualDataObject> getPhotos() {
		return mPhotos;
	}

	/**
	 * The caller's list is kept, not copied, so later changes by either side affect the other.
	 */
	public void setPhotosList(List<VirtualDataObject> list) {
		mPhotos = list;
		notifyDataSetChanged();
	}

	public void addPhotos(List<VirtualDataObject> list) {
		if (mPhotos == null) {
			mPhotos = new ArrayList<VirtualDataObject>();
		}

		mPhotos.addAll(list);

		notifyDataSetAdded();
	}

	public void addPhoto(VirtualDataObject photo) {
		if (mPhotos == null) {
			mPhotos = new ArrayList<VirtualDataObject>();
		}

		mPhotos.add(photo);
		notifyDataSetAdded();
	}

	public boolean removePhoto(VirtualDataObject photo) {
		boolean sucess;
		if (mPhotos == null) {
			return false;
		}

		// A container removes its children from the list rather than itself. It returns true if
		// any child was present.
		if (photo.isContainer()) {
			sucess = mPhotos.removeAll(photo.getChildren());
		} else {
			sucess = mPhotos.remove(photo);
		}

		notifyDataSetChanged();
		return sucess;
	}

	public VirtualDataObject removePhoto(int position) {
		// A null mPhotos throws here. Only the index bounds are guarded.
		if (position < 0 || position >= mPhotos.size()) {
			return null;
		}

		VirtualDataObject removed = mPhotos.remove(position);
		notifyDataSetChanged();
		return removed;
	}

	public boolean removePhotos(List<VirtualDataObject> list) {
		if (mPhotos == null) {
			return false;
		}
		boolean sucess = mPhotos.removeAll(list);
		notifyDataSetChanged();
		return sucess;
	}

	public boolean editImagePhoto(int position, VirtualDataObject object) {
		if (position < 0 || position >= mPhotos.size()) {
			return false;
		}

		mPhotos.set(position, object);
		notifyDataSetChanged();
		return true;
	}

	@Override
	public int getViewWidth() {
		// Only meaningful with the width/height constructor. Auto mode throws.
		if (mIsSizeFixed) {
			return mBmpWidth;
		} else {
			throw new RuntimeException("Sizes are not fixed!");
		}
	}

	@Override
	public int getViewHeight() {
		if (mIsSizeFixed) {
			return mBmpHeight;
		} else {
			throw new RuntimeException("Sizes are not fixed!");
		}
	}

	/**
	 * If you want to implement Drag and Drop (dnd), you have to register the Drag and Drop transferable, this is the BitmapStorage ...
	 */
	final public BitmapStorage getBitmapStorage() {
		return mBitmapStorage;
	}

	@Override
	protected void finalize() throws Throwable {
		// destroy runs again here even if it was already called, so BitmapStorage.destroy must
		// tolerate a repeated call.
		super.finalize();
		Log.d(getClass(), "destroyed by finalizer");
		destroy();
	}

	@Override
	public boolean isItemExpandable(int position) {
		return false;
	}

	@Override
	public boolean expandContractItem(final int position) {
		return false;
	}

}
