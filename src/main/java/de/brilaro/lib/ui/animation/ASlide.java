package de.brilaro.lib.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import de.brilaro.lib.view.animation.AlphaAnimation;

/**
 * Drives a view between two pixel offsets by running an AlphaAnimation whose alpha carries the
 * offset; the state moves CLOSED -> OPENING -> OPEN -> CLOSING -> CLOSED.
 */
public class ASlide {

	public static interface SlideListener {
		/**
		 * The next positioning will cause the menu to be closed.
		 * However, when calling this method, the view will still be visible.
		 */
		public void onClose();
		public void onClosed();
		/**
		 * The next positioning will cause the menu to be open.
		 * However, when calling this method, the view will still be visible in the state before the anim starts. And
		 * should be therefore manipulated here
		 */
		public void onOpen();
		public void onOpened();
	}
	
	private View mView;
	
	private final long DURATION_ANIM_OPENCLOSE = 400;

	private AlphaAnimation mAnimOpenClose;
	
	private final int STATE_CLOSED  = 0;
	private final int STATE_OPENING = 1;
	private final int STATE_OPEN    = 2;
	private final int STATE_CLOSING = 3;
	
	private int mFrom;
	private int mTo;
	private long mDuration = DURATION_ANIM_OPENCLOSE;

	private Transformation mTrans = new Transformation();
	private int mState = STATE_CLOSED;
	private boolean mChangeVisibility = true;
	
	private final boolean mOpenAtStart;
	
	private SlideListener mListener;

	public ASlide(View views, int from, int to, boolean openAtStart) {
		this(views, from, to, openAtStart, true);
	}
	
	public ASlide(View view, int from, int to, boolean openAtStart, boolean changeVisibility) {
		super();
		mOpenAtStart = openAtStart;
		mView = view;
		mFrom = from;
		mTo = to;
		
		mChangeVisibility = changeVisibility;
		
		// A view that starts closed is hidden at once, so it takes no layout space before the
		// first open().
		if(!openAtStart) {
			if (mChangeVisibility) mView.setVisibility(View.GONE);
		}
		
		initAnimation();
		
		// The state is set after initAnimation so it matches the resting value, mTo when open and
		// mFrom when closed.
		if (openAtStart) mState = STATE_OPEN; else mState = STATE_CLOSED;
	}
	
	/**
	 * Defines the sliding left/right translation in pixels
	 * @param from
	 * @param to
	 */
	public void setTranslocation(int from, int to) {
		if (mFrom != from || mTo != to) {
			mFrom = from;
			mTo = to;
			// Only the resting value is reset here, picked by the current state, so a slide in
			// progress jumps to it.
			if (isOpenOrOpening()) {
				mAnimOpenClose.set(mTo, mTo);
			} else {
				mAnimOpenClose.set(mFrom, mFrom);
			}
		}
	}
	
	private void initAnimation() {
		// A from == to animation keeps the offset at the resting value until the first open or
		// close.
		if(mOpenAtStart) mAnimOpenClose = new AlphaAnimation(mTo, mTo);
		else mAnimOpenClose = new AlphaAnimation(mFrom, mFrom);

		mAnimOpenClose.setInterpolator(new DecelerateInterpolator());
		mAnimOpenClose.setDuration(mDuration);
		// Fill-after keeps the last offset once the animation ends; without it getPositionOffset
		// would fall back to the start value.
		mAnimOpenClose.setFillAfter(true);
		mAnimOpenClose.startNow();
		
		mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				// OPENING and CLOSING become final only here, so the listener's onOpened and
				// onClosed fire after the slide and not when it starts.
				if (mState == STATE_CLOSING) {
					mState = STATE_CLOSED;
					// Hiding waits until the slide has ended so the close slide stays visible.
					if (mChangeVisibility) mView.setVisibility(View.GONE);
					if (mListener != null) mListener.onClosed();
				} else if (mState == STATE_OPENING) {
					mState = STATE_OPEN;
					if (mListener != null) mListener.onOpened();
				}
			}
		});
	}
	
	/**
	 * Set true to change the view-visibilty from gone to visible and vice versa for calls to open() and close()
	 * Otherwise the calls only modify the state
	 * @param changeVisibility
	 */
	public void setChangeVisibility(boolean changeVisibility) {
		mChangeVisibility = changeVisibility;
	}
	
	public void setDuration(long durationMillis) {
		// The field also keeps the value, in case the animation is created later.
		if (mAnimOpenClose != null) mAnimOpenClose.setDuration(durationMillis);
		mDuration = durationMillis;
	}
	
	public int getPositionOffset() {
		// The offset is read from the alpha channel, so a value such as 120.7 comes back truncated
		// to 120.
		mAnimOpenClose.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
		return (int)mTrans.getAlpha();
	}
	
	/**
	 * Returns false and does nothing if already open or opening; a close in progress is reversed
	 * from mFrom and not from its current offset.
	 */
	public boolean open() {
		if (mState == STATE_OPEN || mState == STATE_OPENING) 
			return false;
		
		// The view is shown before the slide starts so the first frames can be drawn.
		if (mChangeVisibility) { 
			mView.setVisibility(View.VISIBLE);
			mView.requestLayout();
		}
		
		mAnimOpenClose.set(mFrom, mTo);
		mAnimOpenClose.start();
		mState = STATE_OPENING;
		// onOpen runs after start() but before any frame is drawn, so the listener can still
		// change the view.
		if (mListener != null) mListener.onOpen();
		return true;
	}
	
	public boolean close() {
		if (mState == STATE_CLOSED || mState == STATE_CLOSING)
			return false;
		
		mAnimOpenClose.set(mTo, mFrom);
		mAnimOpenClose.start();
		mState    = STATE_CLOSING;
		
		if(mListener != null) mListener.onClose();
		return true;
	}
	
	public boolean animHasEnded() {
		return mAnimOpenClose.hasEnded();
	}
	
	public void openClose() {
		// A slide that is closing counts as closed, so toggling during a close reopens it.
		if (mState == STATE_CLOSED || mState == STATE_CLOSING) open(); else close();
	}
	
	public boolean isOpenOrOpening() {
		return mState == STATE_OPEN || mState == STATE_OPENING;
	}
	
	public void setSlideListener(SlideListener listener) {
		mListener = listener;
	}
}
