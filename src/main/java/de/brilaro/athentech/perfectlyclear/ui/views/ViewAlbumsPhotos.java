/*
 * Shows a gallery grid that starts on an album list and switches to the photos of one album when
 * an album is tapped. The grid switches between two adapters: the folder adapter (album list) and
 * the image adapter (photos). Which adapter is active is the only record of the current mode, and
 * the click handler, goFolderUp and isInFolderView all read it. In album mode an overscroll header
 * is shown, made of an arrow drawable plus a hint text. The constructor registers a callback for
 * file list changes on the image file provider, and destroy must be called to unregister it.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.FolderViewAdapter;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.ImagesAdapter;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;
import de.brilaro.lib.widget.Gallery;
import de.brilaro.lib.widget.ViewHelper;

import java.util.Locale;

public class ViewAlbumsPhotos extends Gallery {

	private FolderViewAdapter mFolderAdapter;
	private ImagesAdapter mImageAdapter;
	private Drawable mHeader;
	private final int mTopScroll;
	
	/**
	 * Fades only the text colors; onSetAlpha returning true tells the View system it has handled
	 * alpha itself.
	 */
	public class AlphaTextView extends TextView {

		public AlphaTextView(Context context) {
			super(context);
		}
		
		public AlphaTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public AlphaTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		@Override
		public boolean onSetAlpha(int alpha) {
			setTextColor(getTextColors().withAlpha(alpha));
			setHintTextColor(getHintTextColors().withAlpha(alpha));
			setLinkTextColor(getLinkTextColors().withAlpha(alpha));
			return true;
		}
	}
	
	
	/**
	 * Draws the arrow and the hint text together as one drawable, anchored to the bottom of its
	 * bounds; the text sits directly right of the arrow.
	 */
	private class Header extends Drawable {

		private AlphaTextView mInfo;
		private Drawable mArrow;
		private final int paddingBottom;
		private final int mArrowHeight;
		private final int mArrowMinPaddingLeft;
		private final int mArrowWidth;
		private final float TEXT_SIZE;
		
		private int width = 0;

		/**
		 * The arrow is scaled to a fixed 60dp height while keeping its aspect ratio. For example,
		 * an intrinsic size of 80x120 px with a 90 px target height gives a scale of 0.75 and a
		 * width of 60 px.
		 */
		public Header(Context context) {
			paddingBottom = ViewHelper.dipToPix(context, 5);
			mArrowHeight = ViewHelper.dipToPix(context, 60);
			mArrowMinPaddingLeft = ViewHelper.dipToPix(context, 20);
			
			mArrow	= context.getResources().getDrawable(R.drawable.athentech_imagecontainer_arrowbrowse);
			final float scale = mArrowHeight/(float)mArrow.getIntrinsicHeight();
			mArrowWidth = (int)(mArrow.getIntrinsicWidth()*scale);
			
			Typeface tooltipTypeface = null;
			
			// Portuguese locales get a different font at a smaller base size; every other language
			// uses the second font at 26.
			if (Locale.getDefault().getLanguage().equals("pt")) {
				tooltipTypeface	= Typeface.createFromAsset(context.getAssets(), "LiberationSans-Italic.ttf");
				TEXT_SIZE = 17f;
			} else {
				tooltipTypeface	= Typeface.createFromAsset(context.getAssets(), "LadylikeBB.ttf");
				TEXT_SIZE = 26f;
			}
			
			mInfo = new AlphaTextView(context);
			mInfo.setTextSize(TEXT_SIZE);
			mInfo.setTypeface(tooltipTypeface);
			mInfo.setTextColor(0xffd3d3d3);
			mInfo.setShadowLayer(ViewHelper.dipToPix(context, 5), ViewHelper.dipToPix(context, 2), ViewHelper.dipToPix(context, 2), 0xff000000);
			mInfo.setText(RWrapper.string.athentech_view_albumsphotos_infobrowse);
			mInfo.setPadding(ViewHelper.dipToPix(context, 7), 0, ViewHelper.dipToPix(context, 30), ViewHelper.dipToPix(context, 47));
		}
		
		@Override
		public void draw(Canvas canvas) {
			// The arrow paints at the bounds set in setBounds, but View.draw paints at the origin,
			// so the canvas is shifted to the text view's laid-out position and then restored.
			mArrow.draw(canvas);
			
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(mInfo.getLeft(), mInfo.getTop());
			mInfo.draw(canvas);
			canvas.restore();			
		}

		private void measure() {
			// Resets to the base size first, so each re-measure starts from full size rather than
			// from an earlier shrunken size.
			mInfo.setTextSize(TEXT_SIZE);
			
			final int w = width - mArrowWidth - mArrowMinPaddingLeft;
			
			final int wSpec	= View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED);
			final int hSpec	= View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.UNSPECIFIED);
			mInfo.measure(wSpec, hSpec);
			
			// shrink the text so it fits next to the arrow
			if(mInfo.getMeasuredWidth()>w) {
				// Scales the font by the overflow ratio. For example, with 400 px free and a
				// measured width of 500 px at size 26, the new size is 400/500*26 = 20.8.
				mInfo.setTextSize(w/(float)mInfo.getMeasuredWidth()*TEXT_SIZE);
				mInfo.measure(wSpec, hSpec);
			}
		}
		
		@Override
		public void setBounds(Rect bounds) {
			super.setBounds(bounds);
			
			final int w = bounds.width();
	
			// Text measuring is costly, so it only runs when the width changes; the layout below
			// runs on every call.
			if(width!=w) {
				width	= w;
				measure();
			}
			
			// Centers the arrow-plus-text group on the left third of the width, but never closer
			// to the edge than the minimum padding. For example, w=480, arrow 60, text 400 gives
			// 160-230 = -70, which is clamped to 20.
			int left	= w/3-(mArrowWidth+mInfo.getMeasuredWidth())/2;
			
			if(left < mArrowMinPaddingLeft)
				left	= mArrowMinPaddingLeft;
				
			int top		= bounds.bottom-mArrowHeight-paddingBottom;
			mArrow.setBounds(left, top, left+mArrowWidth, top+mArrowHeight);
	
			left = left+mArrowWidth;
			top = bounds.bottom-mInfo.getMeasuredHeight()-paddingBottom;
			mInfo.layout(left, top, left+mInfo.getMeasuredWidth(), top+mInfo.getMeasuredHeight());
		}
		
		@Override
		public int getOpacity() {
			return mArrow.getOpacity();
		}

		@Override
		public void setAlpha(int alpha) {
			// Forwards alpha to both parts, so the header fades as a whole when the base class
			// fades it.
			mArrow.setAlpha(alpha);
			mInfo.onSetAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

	}
	
	/**
	 * When the provider's file list changes, the album list is rebuilt and the view returns to
	 * album mode if it is showing photos.
	 */
	private VirtualImageFileProvider.FileListChangedCallback mFileListChangedCallback = new VirtualImageFileProvider.FileListChangedCallback() {

		@Override
		public void onFileListChanged(final IVirtualImageFileProvider fileProvider) {
			mFolderAdapter.updateList(fileProvider);
			goFolderUp();
		}
		
	};
	private IVirtualImageFileProvider mImageFileProvider;
	private Customization.ConfigViewAlbumsPhotos mConfig;
	private WDYThumbnailExecutionEngine mThumbnailExecEngine;

	public ViewAlbumsPhotos(Context context, Customization.ConfigViewAlbumsPhotos config, WDYThumbnailExecutionEngine thumbnailExecEngine, IVirtualImageFileProvider imageFileProvider) {
		super(context);
		mConfig = config;
		mThumbnailExecEngine = thumbnailExecEngine;
		mImageFileProvider = imageFileProvider;
		// A negative offset, so the view starts scrolled above its first row; it is reapplied each
		// time album mode comes back.
		mTopScroll = ViewHelper.dipToPix(context, -125);
		imageFileProvider.registerFileListChangedCallback(mFileListChangedCallback);
		init(context);
	}

	@Override
	public void setSelected(boolean selected) {}
	
	public int getQuadraticMaxThumbnailSizeOfPhotos() {
		// generator type 2: photo thumbnails
		return mThumbnailExecEngine.getGeneratorByType(2).getQuadraticThumbnailSize();
	}
	
	public int getQuadraticMaxThumbnailSizeOfAlbums() {
		// generator type 1: album thumbnails
		return mThumbnailExecEngine.getGeneratorByType(1).getQuadraticThumbnailSize();
	}
	
	private void init(final Context context) {
		mHeader = new Header(context);
		setFadingFooterHeaderEnabled(true);
		setOverscrollHeader(mHeader);
		mFolderAdapter = new FolderViewAdapter(mThumbnailExecEngine, context);
		mFolderAdapter.updateList(mImageFileProvider);
		mImageAdapter = new ImagesAdapter(context, mThumbnailExecEngine);

		// The first column width (110dp) matches the one goFolderUp restores; photo mode uses
		// 240dp.
		setDefaultVerticalChildMargin(ViewHelper.dipToPix(context, -20));
		setScrollPadding(0, ViewHelper.dipToPix(context, 14), 0, 0);
		setDynamicNumberOfColumns(ViewHelper.dipToPix(context, 110));
		setBackgroundDrawable(context.getResources().getDrawable(mConfig.drawableResBackground));
		setBackgroundFixed(false);
		setAdapter(mFolderAdapter);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// In album mode, the click position is used as an index into the provider's
				// directories, and a null directory leaves the view unchanged. In photo mode, the
				// position is resolved through the image adapter and only reported to the
				// listener.
				if (getAdapter() == mFolderAdapter) {
					final VirtualImageFileProvider.VirtualDirectory dir = mImageFileProvider.getDir(position);
					if (dir != null) {
						if (mListener!=null)
							mListener.onGotoAlbum(dir.name);
						// The header is removed before the switch, because onAdapterChanged
						// restores it only for the folder adapter.
						setOverscrollHeader(null);
						mImageAdapter.updatePicList(dir.getImages(), position);
						setDynamicNumberOfColumns(ViewHelper.dipToPix(context, 240));
						setAdapter(mImageAdapter, 3);
					}
				} else {
					final MediaStoreImageInfo image = mImageAdapter.getItem(position);
					if (mListener!=null)
						mListener.onPhotoClicked(image);
				}
			}
		});
		scrollTo(0, mTopScroll);
	}

	@Override
	protected void onAdapterChanged() {
		super.onAdapterChanged();
		// Restores the header and the initial scroll whenever the base class reports that the
		// folder adapter is active again.
		if(getAdapter()==mFolderAdapter) {
			setOverscrollHeader(mHeader);
			scrollTo(0, mTopScroll);
		}
	}

	/**
	 * Returns true only if it actually switched from photos back to albums, and false if albums
	 * were already showing.
	 */
	public boolean goFolderUp() {
		if (getAdapter() == mImageAdapter) {
			if (mListener!=null)
				mListener.onGotoAllAlbums();
			setDynamicNumberOfColumns(ViewHelper.dipToPix(getContext(), 110));
			setAdapter(mFolderAdapter);
			return true;
		}
		return false;
	}

	public boolean isInFolderView() {
		return getAdapter() == mFolderAdapter;
	}

	private ViewAlbumsPhotosListener mListener;

	public interface ViewAlbumsPhotosListener {

		void onPhotoClicked(MediaStoreImageInfo info);

		void onGotoAlbum(String name);

		void onGotoAllAlbums();

	}

	public void setListener(ViewAlbumsPhotosListener l) {
		this.mListener = l;
	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	public void destroy() {
		if(mFileListChangedCallback!=null) {
			mImageFileProvider.unregisterFileListChangedCallback(mFileListChangedCallback);
			mFileListChangedCallback	= null;
		}		
	}

}
