package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.lib.modview.modstate.MCSHSelected;
import de.brilaro.lib.modview.widgets.MVW_BasicScrollList;
import de.brilaro.lib.modview.widgets.MVW_ScrollListHorz;
import de.brilaro.lib.modview.widgets.MVW_ScrollListVert;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.lib.widget.ViewHelper;

/**
 * The image bar: a scrolling row (or column) of the thumbnails of an AdapterImageContainer. A tap
 * anywhere on it is a click of the bar; with selectable images a tapped image also becomes the
 * selected one. With a config the bar draws its background, its top edge and, when visible, an
 * outer shadow above it.
 */
public class ViewImageBar extends FrameLayout implements DnDDragStartable {

	public interface ImageContainerListener {
		void onImageSelected(int position);
	}

	/** colour laid over the bar while a drag from the albums can be dropped on it */
	private static final int COLOR_HIGHLIGHT = 0x5532C9FC;

	private final int mQuadraticMaxThumbnailSize;
	private final boolean mSelectable;
	private final Drawable mDrwBackground;
	private final Drawable mDrwTop;
	private final Drawable mDrwOuterShadow;
	private final int mPaddingBetween;

	private MVW_BasicScrollList mList;
	private Adapter mAdapter;
	private boolean mOuterShadowVisible;
	private boolean mHighlighted;
	private int mSelectedPosition;
	private ImageContainerListener mListener;
	private OnTouchListener mOnTouchListener;
	private DnDOnDragStartListener mDragStartListener;

	/**
	 * Every single tap on the list becomes a click of the whole bar, even one beside the images.
	 */
	private final GestureDetector.SimpleOnGestureListener mTapListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return performClick();
		}
	};

	/**
	 * Keeps mSelectedPosition in step with user selections, so a rebuilt list and onLayout restore
	 * the same image.
	 */
	private final MCSHSelected.MCSHSelectedListener mSelectedListener = new MCSHSelected.MCSHSelectedListener() {
		@Override
		public void onSelectionChanged(int oldItemPosition, int newItemPosition) {
			mSelectedPosition = newItemPosition;
			if (mListener != null)
				mListener.onImageSelected(newItemPosition);
		}
	};

	/**
	 * isPortraitLayout gives a horizontal list (a row); otherwise a column.
	 */
	public ViewImageBar(Context context, Customization.ConfigViewImageBar config, int quadraticMaxThumbnailSize, boolean selectable, boolean isPortraitLayout) {
		super(context);
		mQuadraticMaxThumbnailSize = quadraticMaxThumbnailSize;
		mSelectable = selectable;
		mPaddingBetween = ViewHelper.dipToPix(context, 5);
		if (config != null) {
			mDrwBackground = context.getResources().getDrawable(config.drawableResBackground);
			mDrwTop = context.getResources().getDrawable(config.drawableResTop);
			mDrwOuterShadow = context.getResources().getDrawable(config.drawableOuterShadow);
		} else {
			mDrwBackground = null;
			mDrwTop = null;
			mDrwOuterShadow = null;
		}
		// FrameLayout skips onDraw by default; the shadow, background, top edge and highlight are
		// all drawn there.
		setWillNotDraw(false);
		createList(isPortraitLayout);
	}

	/**
	 * Rebuilding carries over the state kept in fields: touch listener, enabled state, drag
	 * listener, adapter and selected position. On the first call, from the constructor, mList is
	 * null and these fields are still empty.
	 */
	private void createList(boolean horizontal) {
		if (mList != null) {
			((DnDDragStartable) mList).unRegisterOnDragStartListener(mDragStartListener);
			removeAllViews();
		}
		mList = horizontal ? new MVW_ScrollListHorz(getContext()) : new MVW_ScrollListVert(getContext());
		if (horizontal)
			((MVW_ScrollListHorz) mList).setGravity(Gravity.CENTER_VERTICAL);
		else
			((MVW_ScrollListVert) mList).setGravity(Gravity.CENTER_HORIZONTAL);
		View list = mList.getThis();
		list.setHorizontalScrollBarEnabled(false);
		list.setVerticalScrollBarEnabled(false);
		list.setEnabled(isEnabled());
		list.setOnTouchListener(mOnTouchListener);
		mList.setPaddingBetweenChildreen(mPaddingBetween);
		mList.setChildrenPressable(true);
		if (mSelectable) {
			mList.setChildrenSelectable(true);
			// The selection listener is registered only for selectable bars, so mSelectedPosition
			// changes through the user only then.
			mList.getSelectedHandler().registerListner(mSelectedListener);
		}
		mList.registerGestureListener(mTapListener);
		if (mDragStartListener != null)
			((DnDDragStartable) mList).registerOnDragStartListener(mDragStartListener);
		mList.getModview().setAdapter(mAdapter);
		addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Restores the remembered selection on the new list.
		if (mSelectable)
			selectImage(mSelectedPosition);
	}

	/**
	 * Rebuilds the list as a row (portrait layout) or as a column.
	 */
	public void changeLayoutOrientation(boolean isPortraitLayout) {
		createList(isPortraitLayout);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mList.getModview().setAdapter(adapter);
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public int getQuadraticMaxThumbnailSize() {
		return mQuadraticMaxThumbnailSize;
	}

	public void setImageContainerListener(ImageContainerListener l) {
		mListener = l;
	}

	/**
	 * Selects the image at the position and scrolls it into the middle of the bar. An image that
	 * has no view yet is selected when the list lays it out.
	 */
	public void selectImage(int position) {
		mSelectedPosition = position;
		// With no view for the position yet, the selection fails and a layout is requested;
		// onLayout then selects mSelectedPosition again.
		if (!mList.getSelectedHandler().selectByPositionItem(position))
			requestLayout();
		mList.scrollToItemByPosition(position, false);
	}

	public int getSelectedViewPosition() {
		return mList.getSelectedPositionItem();
	}

	public View getPressedView() {
		return mList.getPressedView();
	}

	public int getPressedViewPosition() {
		return mList.getPressedPositionItem();
	}

	/**
	 * @return the position of the pressed image, or of the first one when no image is pressed (a
	 *         tap beside the images, or the correct button)
	 */
	public int getPressedImagePositionItem() {
		// Any negative position, meaning nothing is pressed, becomes 0.
		return Math.max(mList.getPressedPositionItem(), 0);
	}

	/**
	 * Left edge of the images in the coordinates of the bar's parent.
	 */
	public int getContentLeft() {
		return getLeft() + mList.getThis().getLeft();
	}

	/**
	 * Height of the bar itself, without the outer shadow that reaches over the view above it.
	 */
	public int getContainerHeight() {
		// Example: measured height 100 with a 12px shadow gives 88.
		return getMeasuredHeight() - getOuterShadowHeight();
	}

	/**
	 * The shadow takes space only when it is switched on and a config supplied its drawable.
	 */
	private int getOuterShadowHeight() {
		return (mOuterShadowVisible && mDrwOuterShadow != null) ? mDrwOuterShadow.getIntrinsicHeight() : 0;
	}

	public void setOuterShadowVisible(boolean visible) {
		mOuterShadowVisible = visible;
		// A layout is requested because the shadow height moves and resizes the list, and a redraw
		// because the shadow itself changes.
		requestLayout();
		invalidate();
	}

	public void setHighlighted(boolean highlighted) {
		mHighlighted = highlighted;
		invalidate();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// the list gets the touches, so it hands them on
		mOnTouchListener = l;
		// Also kept in a field, so a list rebuilt by createList gets it again.
		mList.getThis().setOnTouchListener(l);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The list is updated first; the bar's own state follows.
		mList.getThis().setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dnd) {
		// Only the last registered listener is remembered for a rebuilt list.
		mDragStartListener = dnd;
		((DnDDragStartable) mList).registerOnDragStartListener(dnd);
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dnd) {
		// Forgets the remembered listener only if it is the same one, but always unregisters it
		// from the current list.
		if (mDragStartListener == dnd)
			mDragStartListener = null;
		((DnDDragStartable) mList).unRegisterOnDragStartListener(dnd);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final View list = mList.getThis();
		// The list fills the bar below the shadow strip, in the bar's own coordinates.
		list.layout(0, getOuterShadowHeight(), right - left, bottom - top);
		// Retries a selection that selectImage could not make before the item had a view.
		if (mSelectable && mList.getSelectedPositionItem() != mSelectedPosition)
			mList.getSelectedHandler().selectByPositionItem(mSelectedPosition);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int w = getMeasuredWidth();
		// Clamped so a shadow taller than the bar does not give a negative size.
		final int h = getMeasuredHeight() - getOuterShadowHeight();
		mList.getThis().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int shadow = getOuterShadowHeight();
		// A shadow height above 0 implies the drawable exists.
		if (shadow > 0) {
			mDrwOuterShadow.setBounds(0, 0, w, shadow);
			mDrwOuterShadow.draw(canvas);
		}
		if (mDrwBackground != null) {
			mDrwBackground.setBounds(0, shadow, w, getHeight());
			mDrwBackground.draw(canvas);
		}
		if (mDrwTop != null) {
			// The top edge is drawn at the top of the bar proper, just under the shadow, at its
			// intrinsic height.
			mDrwTop.setBounds(0, shadow, w, shadow + mDrwTop.getIntrinsicHeight());
			mDrwTop.draw(canvas);
		}
		// Covers the whole view, shadow included; onDraw runs before the children draw, so the
		// thumbnails stay on top.
		if (mHighlighted)
			canvas.drawColor(COLOR_HIGHLIGHT);
	}
}
