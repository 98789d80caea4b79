package de.brilaro.lib.modview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Feeds the touch events of a modular widget into one gesture detector and hands every detected
 * gesture on to all registered listeners (the children state handlers and the widget's clients).
 */
public class MGestureEventHandler implements GestureDetector.OnGestureListener {

	/**
	 * Free of nulls and duplicates through registerGestureListener.
	 */
	private final ArrayList<GestureDetector.OnGestureListener> mListener = new ArrayList<GestureDetector.OnGestureListener>();

	private final GestureDetector mDetector;

	@SuppressWarnings("deprecation")
	public MGestureEventHandler() {
		// Without a context the detector uses default touch thresholds.
		mDetector = new GestureDetector(this);
	}

	/**
	 * A detector on the given context; a subclass that also listens for double taps gets them.
	 */
	protected MGestureEventHandler(Context context) {
		mDetector = new GestureDetector(context, this);
	}

	public void registerGestureListener(GestureDetector.OnGestureListener l) {
		// contains compares with equals, so an equal listener is added at most once.
		if (l != null && !mListener.contains(l)) {
			mListener.add(l);
		}
	}

	public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
		mListener.remove(l);
	}

	public void clearGestureListener() {
		mListener.clear();
	}

	/**
	 * @return true if one of the listeners has consumed the detected gesture
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// For the boolean callbacks the detector's answer is the OR of all listeners' answers.
		return mDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mListener.size(); i++) {
			// |= does not short-circuit, so every listener sees the event even after one has
			// handled it; the result is true if any returned true.
			handled |= mListener.get(i).onDown(e);
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mListener.size(); i++) {
			handled |= mListener.get(i).onSingleTapUp(e);
		}
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		for (int i = 0; i < mListener.size(); i++) {
			handled |= mListener.get(i).onScroll(e1, e2, distanceX, distanceY);
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).onLongPress(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		for (int i = 0; i < mListener.size(); i++) {
			handled |= mListener.get(i).onFling(e1, e2, velocityX, velocityY);
		}
		return handled;
	}
}
