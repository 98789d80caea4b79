package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Feeds the touch events of a modular widget into one gesture detector and hands every detected
 * gesture on to all registered listeners (the children state handlers and the widget's clients).
 */
public class MGestureEventHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private final ArrayList<GestureDetector.OnGestureListener> mListener = new ArrayList<GestureDetector.OnGestureListener>();

	private final GestureDetector mDetector;
	private final ArrayList<GestureDetector.OnDoubleTapListener> mDoubleTapListener = new ArrayList<GestureDetector.OnDoubleTapListener>();

	public MGestureEventHandler(Context context) {
		mDetector = new GestureDetector(context, this);
	}

	public void registerGestureListener(GestureDetector.OnGestureListener l) {
		if (l != null && !mListener.contains(l)) {
			mListener.add(l);
		}
	}

	public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
		mListener.remove(l);
	}

	public void registerDoubleTabListener(GestureDetector.OnDoubleTapListener l) {
		if (l != null && !mDoubleTapListener.contains(l)) {
			mDoubleTapListener.add(l);
		}
	}

	public void unregisterDoubleTabListener(GestureDetector.OnDoubleTapListener l) {
		mDoubleTapListener.remove(l);
	}

	public void clearListener() {
		mListener.clear();
		mDoubleTapListener.clear();
	}

	/**
	 * @return true if one of the listeners has consumed the detected gesture
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		return mDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mListener.size(); i++) {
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

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mDoubleTapListener.size(); i++) {
			handled |= mDoubleTapListener.get(i).onSingleTapConfirmed(e);
		}
		return handled;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mDoubleTapListener.size(); i++) {
			handled |= mDoubleTapListener.get(i).onDoubleTap(e);
		}
		return handled;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mDoubleTapListener.size(); i++) {
			handled |= mDoubleTapListener.get(i).onDoubleTapEvent(e);
		}
		return handled;
	}
}
