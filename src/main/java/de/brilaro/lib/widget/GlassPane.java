/*
 * Acts as a touch layer that takes every MotionEvent itself and passes it on to registered views.
 * Each event first goes to a GestureDetector, which labels the gesture horizontal or vertical at
 * its first scroll or fling, and then to every registered OnTouchListener. Once a direction is
 * known, a registered view under the finger, or the view that last claimed the gesture, that
 * carries the matching marker interface gets the event alone. Otherwise the event goes to every
 * registered view whose screen bounds contain it. Views that got a down event are recorded so that
 * the closing up or cancel reaches them.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GlassPane extends View {

    /**
     * Marker interfaces with no methods: a dispatched view claims a gesture of that direction only
     * by implementing one of them.
     */
    public static interface ExclusiveVerticalScroller {};
    public static interface ExclusiveHorizontalScroller {};

    private ArrayList<OnTouchListener> mOnTouchListeners;

    /**
     * Views are held weakly, so registering a view does not keep it alive; cleared references are
     * skipped during dispatch.
     */
    private ArrayList<WeakReference<View>> mDispatchedViews;
    private int[] mCoords;
    private Rect mR;
    /**
     * The view that claimed the current gesture keeps receiving it even after the finger leaves
     * its bounds; this is reset on up or cancel.
     */
    private WeakReference<View> mLastExclusive;

    private ArrayList<WeakReference<View>> mOnSentUp;
    private ArrayList<WeakReference<View>> mOnSentDown;
    private GestureDetector mDetector;
    /**
     * Holds one of the MC_ values below; MC_UNKOWN until the detector sees the first scroll or
     * fling of a gesture.
     */
    private int mCurrentMoveClassifcation;

    private static final int MC_HORIZONTAL_MOVE = 0;
    private static final int MC_VERTICAL_MOVE = 1;
    private static final int MC_UNKOWN = 2;

    public GlassPane(Context context) {
        super(context);
        mOnTouchListeners = new ArrayList<OnTouchListener>();
        mDispatchedViews = new ArrayList<WeakReference<View>>();
        mCoords = new int[2];
        mR = new Rect();
        mOnSentUp = new ArrayList<WeakReference<View>>();
        mOnSentDown = new ArrayList<WeakReference<View>>();

        mDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mCurrentMoveClassifcation = MC_UNKOWN;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                mCurrentMoveClassifcation = MC_UNKOWN;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
                // Only the first scroll decides the direction; a tie counts as vertical, e.g.
                // distX 5 and distY 5 gives MC_VERTICAL_MOVE.
                if (mCurrentMoveClassifcation == MC_UNKOWN) {
                    boolean hasHorizontalMove = Math.abs(distX) > Math.abs(distY);
                    if (hasHorizontalMove)
                        mCurrentMoveClassifcation = MC_HORIZONTAL_MOVE;
                    else
                        mCurrentMoveClassifcation = MC_VERTICAL_MOVE;
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (mCurrentMoveClassifcation == MC_UNKOWN) {
                    boolean hasHorizontalMove = Math.abs(vx) > Math.abs(vy);
                    if (hasHorizontalMove)
                        mCurrentMoveClassifcation = MC_HORIZONTAL_MOVE;
                    else
                        mCurrentMoveClassifcation = MC_VERTICAL_MOVE;
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Every new gesture starts unclassified, so a down event always takes the general
                // dispatch path below.
                mCurrentMoveClassifcation = MC_UNKOWN;
                return true;
            }
        });
    }

    public void registerOnTouchListener(OnTouchListener l) {
        mOnTouchListeners.add(l);
    }

    public void unregisterOnTouchListener(OnTouchListener l) {
        mOnTouchListeners.remove(l);
    }

    public void registerOnDispatchedView(View v) {
        mDispatchedViews.add(new WeakReference<View>(v));
    }

    public void unregisterOnDispatchedView(View v) {
        // Returns right after removing the first match, because continuing the for-each loop after
        // a removal would throw a ConcurrentModificationException.
        for (WeakReference<View> ref : mDispatchedViews) {
            if (ref.get() == v) {
                mDispatchedViews.remove(ref);
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector must see the event first so that the classification is current for this
        // event.
        mDetector.onTouchEvent(event);
        
        // Resetting here means an up or cancel always skips the exclusive pass and ends the claim
        // held by mLastExclusive.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mCurrentMoveClassifcation = MC_UNKOWN;
            mLastExclusive = null;
        }

        int s = mOnTouchListeners.size();

        // Listeners receive every event, and their return values are ignored.
        for (int i = 0; i < s; ++i)
            mOnTouchListeners.get(i).onTouch(this, event);

        s = mDispatchedViews.size();

        // The first view in registration order that matches the direction wins, and this method
        // returns without the general pass or the up handling.
        if (mCurrentMoveClassifcation != MC_UNKOWN) {
            
            for (int i = 0; i < s; ++i) {
                WeakReference<View> wrv = mDispatchedViews.get(i);
                View v = wrv.get();
                if (v != null && v.getParent() != null && v.getVisibility() == View.VISIBLE) {
                    v.getLocationOnScreen(mCoords);

                    final int rx = (int) event.getRawX();
                    final int ry = (int) event.getRawY();

                    mR.set(mCoords[0], mCoords[1], mCoords[0] + v.getWidth(), mCoords[1]
                            + v.getHeight());
                    
                    View lastExView = null;
                    if(mLastExclusive != null)
                    {
                        lastExView = mLastExclusive.get();
                    }
                    
                    // Raw coordinates are screen based, like getLocationOnScreen, e.g. a 50x40
                    // view at (100,200) contains raw point (120,230).
                    if (mR.contains(rx, ry) || (lastExView == v)) {
                        
                        if (v instanceof ExclusiveVerticalScroller
                                && mCurrentMoveClassifcation == MC_VERTICAL_MOVE) {
                            mLastExclusive = new WeakReference<View>(v);
                            // A down is recorded so that the view later receives the matching up
                            // or cancel from the loop at the end.
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                mOnSentDown.add(wrv);
                            v.dispatchTouchEvent(event);
                            return true;
                        }

                        if (v instanceof ExclusiveHorizontalScroller
                                && mCurrentMoveClassifcation == MC_HORIZONTAL_MOVE) {
                            mLastExclusive = new WeakReference<View>(v);
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                mOnSentDown.add(wrv);
                            v.dispatchTouchEvent(event);
                            return true;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < s; ++i) {
            WeakReference<View> wrv = mDispatchedViews.get(i);
            View v = wrv.get();
            if (v != null) {
                v.getLocationOnScreen(mCoords);

                final int rx = (int) event.getRawX();
                final int ry = (int) event.getRawY();

                mR.set(mCoords[0], mCoords[1], mCoords[0] + v.getWidth(), mCoords[1]
                        + v.getHeight());
                
                // Up and cancel are not sent here; the loop below delivers them only to views that
                // received the down.
                if (mR.contains(rx, ry)
                        && event.getAction() != MotionEvent.ACTION_UP
                        && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        mOnSentDown.add(wrv);
                    v.dispatchTouchEvent(event);
                }
            }
        }

        // Deliver the up or cancel event to every view that received the down event.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {

            s = mOnSentDown.size();
            for (int i = 0; i < s; ++i) {
                WeakReference<View> wrv = mOnSentDown.get(i);
                View v = wrv.get();
                if (v != null) {
                    v.dispatchTouchEvent(event);
                }
            }
            // Clearing here keeps the recorded views limited to the current gesture.
            mOnSentDown.clear();
        }

        // Consumes every event so this pane keeps receiving the whole gesture.
        return true;
    }

}
