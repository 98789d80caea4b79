package de.brilaro.android.core.ui.physics;

import android.view.MotionEvent;
import android.view.View;

public interface ITouchDetector {
    /**
     * Callback when the screen is touched
     * 
     * @param v
     *            The View that the touch was dispatched
     * @param event
     */
    public boolean onTouch(View v, MotionEvent event);

    /**
     * Sets the dynamics object
     * 
     * @param dynamics
     *            a dynamics object
     */
    public void setDynamics(Dynamics dynamics);

    /**
     * Moves the position of the dynamics by the given offset.
     */
    public void offsetDynamics(int offset);

    /**
     * Enables y movement regardless of horizontal movement
     * 
     * @param always
     *            If true, scroll regardless of horizontal movement
     */
    public void setScrollAlways(boolean always);

    public boolean isTouch();

    /**
     * Stops scrolling
     */
    public void stop();

    /**
     * Snaps back
     */
    public void snapBack();

    /**
     * Enables or disables scrolling
     * 
     * @param isAllowed
     *            if scrolling is enabled
     */
    public void setScrollingIsAllowed(boolean isAllowed);

    /**
     * @param position
     *            snap target position
     */
    public void snapTo(int position);

    /**
     * Scrolls back inside the minimum limit if needed.
     */
    public boolean scrollInsideMinLimitIfNeeded(int position);

    /**
     * Scrolls back inside the maximum limit if needed.
     */
    public boolean scrollInsideMaxLimitIfNeeded(int position);

    /**
     * Callbacks named with the TD_ prefix, as overridden in Gallery. The subclass implementations
     * chain to their superclass.
     */
    public interface TouchListener {
        public void TD_downAt(int x, int y);

        public void TD_clickAt(int x, int y);

        public boolean TD_longClickAt(int x, int y);

        public void TD_upAt(int x, int y);

        /**
         * Gallery cancels the pressed state here, so this is treated as the start of a scroll
         * rather than a click.
         */
        public void TD_onImmediateTouch(float vx, float vy);

        public void TD_onLateTouch(float vx, float vy);

        public void TD_onFling(float vx, float vy);

        public void TD_onIdle();
    }
}
