package de.brilaro.lib.widget.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that hands the events of its view to a {@link GestureDetector} and calls the
 * gesture methods of this class, which do nothing unless overridden; {@link #onUp(MotionEvent)}
 * reports the end of each gesture.
 */
public abstract class TouchEventListener implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private GestureDetector mDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mDetector == null) {
            // Created on the first touch, as it needs a context; it keeps the context of that
            // first view afterwards.
            mDetector = new GestureDetector(v.getContext(), this);
        }
        boolean res = mDetector.onTouchEvent(event);
        // Masked so the pointer index bits of multi touch events do not hide ACTION_UP or
        // ACTION_CANCEL.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // After the detector has seen the event, so onUp follows any onSingleTapUp or onFling
            // for the same event.
            onUp(event);
        }
        return res;
    }

    /**
     * Called when the finger leaves the screen or the gesture is cancelled.
     */
    public void onUp(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // This becomes the result of onTouch for ACTION_DOWN; unless the view consumes the down
        // event itself, false can keep the rest of the gesture from this listener.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
