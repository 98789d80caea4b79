/*
 * Exercises SimpleDynamics and several widgets under Robolectric. The dynamics tests set limits
 * from -1000 to 0 and step the motion in 16 ms frames through run, the same way the scroll views
 * do. The widget tests build views in a real activity and drive them by touch events, draws and
 * looper idling. They check clicks on a TextViewSwitcher, the visibility of the fast scroller, and
 * measuring, selection and reattaching for both gallery kinds.
 */
package de.brilaro.lib.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {

    /**
     * Sets the max to 0 and the min to -1000 and then calls resetMaxMinPosition, so positions from
     * -1000 to 0 count as within the limits.
     */
    private static SimpleDynamics dynamics() {
        SimpleDynamics d = new SimpleDynamics(RuntimeEnvironment.getApplication(), 0.6f, 5.0f);
        d.setMaxPosition(0);
        d.setMinPosition(-1000);
        d.resetMaxMinPosition();
        return d;
    }

    /** Three items; each getView returns a view of its own, never the convert view. */
    private static class FreshViews extends BaseAdapter {
        public int getCount() { return 3; }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        /**
         * The adapter never reuses convertView, so after a change every view the gallery shows is
         * a new one that the gallery must add and measure itself.
         */
        public View getView(int position, View convertView, ViewGroup parent) { return new View(parent.getContext()); }
    }

    /** A 100 x 100 gallery of either kind showing the first item. */
    private static AdapterView gallery(BaseAdapter adapter, boolean second) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The second flag picks SwipeFullscreenGallery2; otherwise a SwipeFullscreenGallery is
        // built, each with a default StyleSet.
        AdapterView g = second ? new SwipeFullscreenGallery2(a, new SwipeFullscreenGallery2.StyleSet())
                : new SwipeFullscreenGallery(a, new SwipeFullscreenGallery.StyleSet());
        g.setAdapter(adapter);
        // The gallery is measured and laid out at exactly 100 x 100 before setSelection, so its
        // children exist and have a size.
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        g.measure(exactly100, exactly100);
        g.layout(0, 0, 100, 100);
        g.setSelection(0);
        return g;
    }

    /** Runs the motion frame by frame as the scroll views do; returns the number of frames. */
    private static int run(Dynamics d, long start) {
        int frames = 0;
        long t = start;
        // Time advances by 16 ms before each update, so the first update runs at start + 16.
        // Example: run(d, 16) first updates at 32.
        do {
            t += 16;
            frames++;
        } while (d.update(t) && frames < 1000);
        return frames;
    }

    @Test
    public void positionPulledBeyondALimitSnapsBackInside() {
        SimpleDynamics d = dynamics();
        // A state at 120 is 120 past the max of 0, so the distance back to the limit is 0 - 120 =
        // -120.
        d.setState(120, 0, 0);
        assertEquals(-120, d.getDistanceToLimit(), 0);
        // One update at 16 ms is enough for snapping to have begun.
        d.update(16);
        assertTrue(d.isSnapping());
        assertTrue(run(d, 16) < 1000);
        assertTrue(d.isWithinLimits());
        assertFalse(d.isSnapping());
    }

    @Test
    public void flingWithinLimitsSlowsDownAndStops() {
        SimpleDynamics d = dynamics();
        // Starts at -500 moving toward the min. It must end past -500 but not beyond -1000.
        d.setState(-500, -300, 0);
        assertTrue(run(d, 0) < 1000);
        assertTrue(d.getPosition() < -500);
        assertTrue(d.isWithinLimits());
    }

    @Test
    public void tapOnATextSwitcherClicksAndAPressDraggedOutOfItDoesNot() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextViewSwitcher s = new TextViewSwitcher(a);
        final AtomicInteger clicks = new AtomicInteger();
        s.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks.incrementAndGet();
            }
        });
        // The switcher is 200 x 60, so x + 150 lies inside it and x + 250 lies 50 px right of it.
        a.setContentView(s, new FrameLayout.LayoutParams(200, 60));
        shadowOf(Looper.getMainLooper()).idle();
        int[] xy = new int[2];
        // Window coordinates place the touches on the switcher wherever the decor view puts it.
        s.getLocationInWindow(xy);
        View decor = a.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0] + 150, xy[1] + 30, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, xy[0] + 150, xy[1] + 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.get());
        // The down time moves on by 1000 ms so that the second gesture does not join the first.
        down += 1000;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0] + 150, xy[1] + 30, 0));
        MotionEvent out = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, xy[0] + 250, xy[1] + 30, 0);
        decor.dispatchTouchEvent(out);
        // Dispatching must leave the event's coordinates as they were given.
        assertEquals(xy[0] + 250, out.getX(), 0);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, xy[0] + 250, xy[1] + 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The press ended outside the switcher, so the click count stays at 1.
        assertEquals(1, clicks.get());
    }

    @Test
    public void fastScrollerWokenAgainRightAfterASleepStaysShown() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View list = new View(a);
        a.setContentView(list);
        TileBasedScrollBar bar = new TileBasedScrollBar(a, list);
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Wake, sleep and wake again at once. The scroller must still be visible after 3 s of
        // idling with draws in between.
        bar.awakeFastScroller();
        bar.sleep();
        bar.awakeFastScroller();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bar.draw(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bar.draw(c);
        assertTrue(bar.isFastScrollerVisible());
    }

    @Test
    public void galleryShowsAViewTheAdapterMadeAfreshOnAChange() {
        // Each gallery test runs once for SwipeFullscreenGallery and once for
        // SwipeFullscreenGallery2.
        for (boolean second : new boolean[] {false, true}) {
            FreshViews adapter = new FreshViews();
            AdapterView g = gallery(adapter, second);
            adapter.notifyDataSetChanged();
            g.setSelection(0);
            View shown = g.getSelectedView();
            // Because FreshViews made a new view, being a child of the gallery and measuring 100
            // wide shows that the gallery adopted and measured it.
            assertSame(g, shown.getParent());
            assertEquals(100, shown.getMeasuredWidth());
        }
    }

    @Test
    public void galleryMeasuresAgainAfterItsDataSetIsInvalidated() {
        for (boolean second : new boolean[] {false, true}) {
            FreshViews adapter = new FreshViews();
            AdapterView g = gallery(adapter, second);
            adapter.notifyDataSetInvalidated();
            int exactly200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
            // After invalidation a new exact 200 spec must take effect and must not be answered
            // from an earlier measure.
            g.measure(exactly200, exactly200);
            assertEquals(200, g.getMeasuredWidth());
        }
    }

    @Test
    public void galleryWithoutAdapterOrValidDataHasNoSelectedView() {
        for (boolean second : new boolean[] {false, true}) {
            FreshViews adapter = new FreshViews();
            AdapterView g = gallery(adapter, second);
            adapter.notifyDataSetInvalidated();
            // Both an invalidated data set and a null adapter must leave no selected view.
            assertNull(g.getSelectedView());
            g.setAdapter(null);
            assertNull(g.getSelectedView());
        }
    }

    /** A gallery of either kind with its art, taken out of its window and put back, draws and keeps its adapter. */
    @Test
    public void galleryPutBackIntoItsWindowDrawsAndKeepsItsAdapter() {
        // One drawable serves as every border and tile resource, so both kinds have art to load
        // and draw.
        int art = de.brilaro.athentech.perfectlyclear.R.drawable.athentech_albumsphotos_background;
        SwipeFullscreenGallery.StyleSet borders = new SwipeFullscreenGallery.StyleSet();
        borders.resUpperBorder = borders.resLeftBorder = borders.resUpperLeftCorner = art;
        SwipeFullscreenGallery2.StyleSet tiles = new SwipeFullscreenGallery2.StyleSet();
        tiles.renderTiledBackground = true;
        tiles.resTileBackground = tiles.resFirstTileBackground = art;
        for (boolean second : new boolean[] {false, true}) {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            AdapterView g = second ? new SwipeFullscreenGallery2(a, tiles) : new SwipeFullscreenGallery(a, borders);
            FreshViews adapter = new FreshViews();
            g.setAdapter(adapter);
            FrameLayout root = new FrameLayout(a);
            a.setContentView(root);
            // Adding, removing and adding back runs the gallery through detach and reattach.
            root.addView(g, 100, 100);
            root.removeView(g);
            root.addView(g, 100, 100);
            shadowOf(Looper.getMainLooper()).idle();
            // The draw after reattach must not throw, and the adapter must still be the one that
            // was set.
            g.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
            assertSame(adapter, g.getAdapter());
        }
    }
}
