/*
 * Stacks a bitmap icon above one child TextView, with the text pinned to the bottom and both
 * centered horizontally, and offers the enabled icon as a drag-and-drop image. onMeasure fits the
 * text into the maximum width and a fixed line count, then sizes the group from the text, icon and
 * minimum width. onLayout places the text and onDraw draws the icon just above it. Touches and
 * setPressed both go through setPressedState, which swaps the text color and, on release, starts a
 * fade that onDraw drives frame by frame.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;

public class ViewIconTextFixedWidth extends ViewGroup implements DnDAbleView {
	private final int mPaddingInner;
	private final int mMaxTextWidth;
	private TextView mText;
	protected Bitmap mIconEnabled;
	protected Bitmap mIconPressed;
	private AlphaAnimation mAnimPressed;
	private Transformation mTransformation;
	private Paint mPaintPressed;

	private boolean mShowDragging = false;
	private int mMaxTextLines = 1;
	private int mTextColorEnabled = 0xFF000000;
	private int mTextColorPressed = 0xFFBD0000;
	private boolean mPressed = false;
	private int mMinimumWidth;
	private boolean mKeepPressed = false;

	public ViewIconTextFixedWidth(Context context, Bitmap iconEnabled, Bitmap iconPressed, int maxTextWidth, int maxTextLines) {
		super(context);
		mIconEnabled = iconEnabled;
		mIconPressed = iconPressed;
		mMaxTextWidth = maxTextWidth;
		mPaddingInner = UIProperties.dipToPix(2);
		mMaxTextLines = maxTextLines;
		setWillNotDraw(false);
		// TODO add entsprechende setters zum initialisieren der Parameter
		mText = new TextView(context);
		mText.setTextSize(12f);
		mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		mText.setTextColor(mTextColorEnabled);
		mText.setMaxLines(maxTextLines);
		addView(mText);
		// vermeide dass Transformationen staendig neu erzeugt werden
		mTransformation = new Transformation();

		mPaintPressed = new Paint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view returns false before any press handling, so its text color and pressed
		// icon never change from touches.
		if (!isEnabled()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setPressedState(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			setPressedState(false);
		}
		return super.onTouchEvent(event);
	}

	public void setTextSize(float sp) {
		mText.setTextSize(sp);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setText(int stringRef) {
		mText.setText(stringRef);
	}

	/**
	 * Setzt das aktuelle Icon und Hover-Icon
	 * 
	 * @param icon
	 * @param iconPressed
	 */
	public void setIcon(Bitmap icon, Bitmap iconPressed) {
		mIconEnabled = icon;
		mIconPressed = iconPressed;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		int width = getWidth();
		int height = getHeight();
		int centerX = width / 2;
		// topY is the text's top edge minus the inner padding, and icons are drawn with their
		// bottom edge there. Example: height 60, text height 20, padding 2 gives topY 38, so a
		// 32-pixel icon is drawn from y=6.
		int topY = height - mText.getMeasuredHeight() - mPaddingInner;

		// TODO there must be a distance between icon and text such that the castView fits in (better for DnD)

		if (!mShowDragging) {
			canvas.drawBitmap(mIconEnabled, centerX - mIconEnabled.getWidth() / 2, topY
					- mIconEnabled.getHeight(), null);

			// The pressed icon is painted over the enabled one rather than replacing it, so
			// transparent parts of the pressed icon show the enabled icon beneath.
			if (isPressed() || mKeepPressed) {
				canvas.drawBitmap(mIconPressed, centerX - mIconPressed.getWidth() / 2, topY
						- mIconPressed.getHeight(), null);
			} else if( mAnimPressed!=null && !mAnimPressed.hasEnded()) {
				mAnimPressed.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
						mTransformation);
				// The animation runs from 255 to 0, so the transformation's alpha is already on
				// the 0–255 Paint scale and is only truncated to int.
				mPaintPressed.setAlpha((int) mTransformation.getAlpha());
				canvas.drawBitmap(mIconPressed, centerX - mIconPressed.getWidth() / 2, topY
						- mIconPressed.getHeight(), mPaintPressed);
				// Requests another frame so the fade keeps advancing until hasEnded() turns true.
				invalidate();
			}
		}
	}

	/**
	 * Setzt das Icon je nach Status Pressed. Vergleichbar mit setChecked() fuer einen CheckBox
	 * @param keepPressed
	 */
	public void setKeepPressed(boolean keepPressed) {
		mKeepPressed = keepPressed;
		
	}

	/**
	 * Hilfsmethode um Textfarbe umzuschalten und ggf. entsprechenden Anim zu erstellen
	 * 
	 * @param pressed
	 */
	private void setPressedState(boolean pressed) {
		if (!pressed) {
			// The fade starts only on a pressed-to-released change, so a second release or cancel
			// does not restart it. The animation is built once with 250 ms and reused through
			// reset().
			if (mPressed) {
				if (mAnimPressed == null) {
					mAnimPressed = new AlphaAnimation(255f, 0f);
					mAnimPressed.setDuration(250);
				}
				mAnimPressed.reset();
				mAnimPressed.startNow();
			}

			mText.setTextColor(mTextColorEnabled);
			mPressed = false;
		} else {
			mText.setTextColor(mTextColorPressed);
			mPressed = true;
		}
		invalidate();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		setPressedState(pressed);
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();
		// Centers the text horizontally and aligns its bottom with the view's bottom, which
		// onDraw's topY relies on.
		int left = width / 2 - mText.getMeasuredWidth() / 2;
		mText.layout(left, height - mText.getMeasuredHeight(), left + mText.getMeasuredWidth(),
				height);
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int w = MeasureSpec.makeMeasureSpec(mMaxTextWidth, MeasureSpec.AT_MOST);
		// hier korrigieren wir verbleibendes Padding des Textes
		float f = (mMaxTextLines + 0.2f);
		int h = MeasureSpec.makeMeasureSpec((int) (mText.getLineHeight() * f), MeasureSpec.EXACTLY);
		mText.measure(w, h);

		// Width is the largest of text width, icon width and mMinimumWidth. Height only adds icon,
		// padding and text, so the icon fits exactly above the text.
		setMeasuredDimension(
				Math.max(Math.max(mText.getMeasuredWidth(), mIconEnabled.getWidth()), mMinimumWidth),
				mIconEnabled.getHeight() + mPaddingInner + mText.getMeasuredHeight());
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		// Kept in a field because onMeasure reads it directly.
		mMinimumWidth = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@Override
	public void drawDnD(Canvas destMapCanvas) {
		// Draws only the enabled icon at the origin, matching the size reported by getDnDWidth and
		// getDnDHeight.
		destMapCanvas.drawBitmap(mIconEnabled, 0, 0, null);
	}

	@Override
	public int getDnDWidth() {
		return mIconEnabled.getWidth();
	}

	@Override
	public int getDnDHeight() {
		return mIconEnabled.getHeight();
	}

	@Override
	public boolean isDragable() {
		return true;
	}

	/**
	 * Setzt die Textfarben fuer diesen View
	 * 
	 * @param enabled
	 *            Fuer enabled
	 * @param pressed
	 *            Fuer pressed
	 */
	public void setTextColor(int enabled, int pressed) {
		// The enabled color takes effect at once, while the pressed color is used only at the next
		// press.
		mText.setTextColor(enabled);
		mTextColorEnabled = enabled;
		mTextColorPressed = pressed;
	}

	@Override
	public void setDraggingVisible(boolean visible) {
		// Returns early when nothing changes, which avoids a needless redraw.
		if( visible==mShowDragging ) {
			return;
		}
		mShowDragging = visible;
		invalidate();

	}
	
	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// setAlpha is only called on Honeycomb or later; on those versions a disabled view is
		// drawn at quarter opacity.
		if (API.isHoneycomb()) {
			setAlpha(enabled?1f:0.25f);
		}
	}
}
