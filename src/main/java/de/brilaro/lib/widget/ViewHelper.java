/*
 * Static helpers for Android views. They cover focus and keyboard handling, sampling Animations at
 * the current animation time, dip-to-pixel conversion, a screen-size check, and dialog and
 * layout-param builders. A small manual layout scheme also lives here: LayoutParams stores
 * absolute left, top, right and bottom edges. positionElement and moveView write those edges, and
 * measureChild reads them together with the margins and the parent's padding to measure a child.
 */
package de.brilaro.lib.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;

public class ViewHelper
{
	/**
	 * Shared by getMatrix, concatMatrix and getAlpha; each of these calls overwrites it.
	 */
	private static Transformation s_transformation = new Transformation();

	/**
	 * Recurses depth-first over the whole subtree. Every ViewGroup in it is set to block
	 * descendant focus, so its children cannot take focus back afterwards.
	 */
	public static void clearFocusOfDescendants(View v)
	{
		v.clearFocus();
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;
			vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			for (int i = 0; i < vg.getChildCount(); i++) clearFocusOfDescendants(vg.getChildAt(i));
		}
	}

	/**
	 * Returns the result of hideSoftInputFromWindow. Both outcomes are logged at warning level.
	 */
	public static boolean closeOpenIME(Context ctx, View view)
	{
		InputMethodManager ime = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean b = ime.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (!b)
		{
			Log.w(ViewHelper.class, "was not able to close keyboard");
		}
		else
		{
			Log.w(ViewHelper.class, "closed IME keyboard");
		}
		return b;
	}
	
	/**
	 * The returned matrix belongs to the shared Transformation, so the next call to any of the
	 * three animation helpers changes it.
	 */
	public static final Matrix getMatrix( Animation anim)
	{
		anim.getTransformation( AnimationUtils.currentAnimationTimeMillis(), s_transformation);
		return s_transformation.getMatrix();		
	}
	
	public static final void concatMatrix( Canvas c, Animation anim)
	{
		anim.getTransformation( AnimationUtils.currentAnimationTimeMillis(), s_transformation);
		c.concat(s_transformation.getMatrix());
	}
	
	public static final int getAlpha( Animation alphaAnim)
	{
		alphaAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), s_transformation);
    	// The callers fade over paint alphas (e.g. AlphaAnimation(0, 255)), so the transformation
    	// alpha is already on that scale and is only cut to an int.
    	return (int)s_transformation.getAlpha();
	}
	
	//#####################################################################################

	/**
	 * Use the dip-Methoden always when setting or getting layout params or size
	 * of elements!!!
	 */
	public static final int dipToPix( Context context, float dip)
	{
		android.content.res.Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// The product is cut toward zero. For example, at density 1.5, 60 dip becomes 90 px and 5
		// dip becomes 7 px (from 7.5).
		return (int)(metrics.density*dip);
	}
	
	/**
	 * 
	 * @return a float value! only!!! used e.g. when calculating text size!
	 */
	public static final float dipToSubPix( Context context, float dip)
	{
		android.content.res.Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Not rounded, so fractional sizes such as text sizes keep their precision.
		return (dip*metrics.density);
	}
	
	public static final boolean isScreenTabletSize( Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float w = metrics.widthPixels/metrics.xdpi;
		float h = metrics.heightPixels/metrics.ydpi;
		// Computes the physical diagonal in inches from pixel counts and dots per inch. For
		// example, 1280x800 pixels at 160 dpi on both axes gives 8 by 5 inches, a diagonal of
		// about 9.4, so the result is true.
		return Math.sqrt(w*w+h*h)> 7.0;
	}
	
	public static final LinearLayout.LayoutParams createLinearLayoutParams( int width, int height, float weigth, int gravity)
	{
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( width, height, weigth);
		llp.gravity = gravity;
		return llp;
	}
	
	/**
	 * text is a string resource id and waitAnimationID is a drawable resource id. The dialog is
	 * shown at once, and the caller keeps the returned dialog in order to dismiss it.
	 */
	public static final ProgressDialog showProgressDialog( Context ctx, int text, int waitAnimationID)
	{
		ProgressDialog m_waitDialog = new ProgressDialog( ctx);
		m_waitDialog.setMessage( ctx.getText(text));
		m_waitDialog.setIndeterminate(true);
		m_waitDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(waitAnimationID));		
		m_waitDialog.show();
		return m_waitDialog;
	}	


	/**
	 * Replaces each spec in place with a plain size. The size stays as it is for EXACTLY or
	 * AT_MOST, and becomes -1 for UNSPECIFIED. For example, an EXACTLY 480 spec becomes 480, and
	 * an UNSPECIFIED spec becomes -1. After the call the pointers no longer hold measure specs.
	 */
	public static void prepareMyBasicDimensions(IntPointer widthMeasureSpec, IntPointer heightMeasureSpec) {

		int myWidth = -1;
		int myHeight = -1;

		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec.val);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec.val);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec.val);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec.val);

		if (widthMode != View.MeasureSpec.UNSPECIFIED) {
			myWidth = widthSize;
		}

		if (heightMode != View.MeasureSpec.UNSPECIFIED) {
			myHeight = heightSize;
		}

		widthMeasureSpec.val = myWidth;
		heightMeasureSpec.val = myHeight;
	}
	
	private static int getChildMeasureSpec(int childStart, int childEnd,
            int childSize, int startMargin, int endMargin, int startPadding,
            int endPadding, int mySize) {

        int childSpecMode = 0;
        int childSpecSize = 0;

        // Figure out start and end bounds.
        int tempStart = childStart;
        int tempEnd = childEnd;

        // Unset positions fall back to the padding and margin of the parent.
        if (tempStart < 0) {
            tempStart = startPadding + startMargin;
        }
        if (tempEnd < 0) {
            tempEnd = mySize - endPadding - endMargin;
        }

        int maxAvailable = tempEnd - tempStart;
        return View.MeasureSpec.makeMeasureSpec(childSpecSize, childSpecMode);
    }


	/**
	 * Builds one spec per axis from the child's stored edges, its margins and the parent's
	 * padding, then measures the child with those two specs.
	 */
	public static void measureChild(View child, View parent, LayoutParams params,
			int myWidth, int myHeight) {

		int mPaddingRight = parent.getPaddingRight();
		int mPaddingLeft = parent.getPaddingLeft();
		int mPaddingBottom = parent.getPaddingBottom();
		int mPaddingTop = parent.getPaddingTop();

		int childWidthMeasureSpec = getChildMeasureSpec(params.mLeft,
				params.mRight, params.width, params.leftMargin,
				params.rightMargin, mPaddingLeft, mPaddingRight, myWidth);
		int childHeightMeasureSpec = getChildMeasureSpec(params.mTop,
				params.mBottom, params.height, params.topMargin,
				params.bottomMargin, mPaddingTop, mPaddingBottom, myHeight);

		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

	}

	public static void moveView(View child, LayoutParams params, int deltaX, int deltaY) {
		// Shifts all four edges by the same amount, so the stored width and height stay unchanged.
		params.mLeft += deltaX;
		params.mRight += deltaX;
		params.mTop += deltaY;
		params.mBottom += deltaY;
	}

	public static void positionElement(View child, LayoutParams params, int parentWidth, int parentHeight) {
		// Anchors the child at 0,0 and sizes it to its measured width and height, so measure must
		// run on the child before this call.
		params.mLeft = 0;
		params.mRight = params.mLeft + child.getMeasuredWidth();
		params.mTop = 0;
		params.mBottom = params.mTop + child.getMeasuredHeight();
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		/**
		 * Absolute edges written by positionElement and moveView. getWidth and getHeight are
		 * derived from them.
		 */
		public int mLeft;
		public int mRight;
		public int mTop;
		public int mBottom;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height, int margin) {
			super(width, height);
			setMargins(margin, margin, margin, margin);
		}

		public LayoutParams(int width, int height, int leftMargin, int topMargin,
				int rightMargin, int bottomMargin) {
			super(width, height);
			setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		@ViewDebug.ExportedProperty
        public boolean alignWithParent;

        /**
         * Get the width of this view as defined by these LayoutParams.
         *
         * @return the width of this view as defined by these LayoutParams.
         */
		public final int getWidth() {
			return mRight - mLeft;
		}

		/**
		 * Get the height of this view as defined by these LayoutParams.
		 *
		 * @return the height of this view as defined by these LayoutParams.
		 */
		public final int getHeight() {
			return mBottom - mTop;
		}

	}

}
