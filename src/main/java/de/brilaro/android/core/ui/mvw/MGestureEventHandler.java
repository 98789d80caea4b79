/*
 * Adds to the modular view gesture handler a list of double tap listeners and passes each double
 * tap callback on to all of them. Every listener is asked, even after one has handled the event,
 * and the result is true if any did.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * The modular widgets' gesture handler of lib.modview, which also hands double taps on to the
 * registered double tap listeners.
 */
public class MGestureEventHandler extends de.brilaro.lib.modview.MGestureEventHandler implements GestureDetector.OnDoubleTapListener {

	private final ArrayList<GestureDetector.OnDoubleTapListener> mDoubleTapListener = new ArrayList<GestureDetector.OnDoubleTapListener>();

	public MGestureEventHandler(Context context) {
		super(context);
	}

	public void registerDoubleTabListener(GestureDetector.OnDoubleTapListener l) {
		// Null and a listener already in the list are skipped, so each listener is told at most
		// once per event.
		if (l != null && !mDoubleTapListener.contains(l)) {
			mDoubleTapListener.add(l);
		}
	}

	public void unregisterDoubleTabListener(GestureDetector.OnDoubleTapListener l) {
		mDoubleTapListener.remove(l);
	}

	public void clearListener() {
		// Clears the base class's gesture listeners as well as the double tap ones.
		clearGestureListener();
		mDoubleTapListener.clear();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mDoubleTapListener.size(); i++) {
			// The non-short-circuit |= lets every listener see the event; with an empty list the
			// result is false.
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
