/*
 * Builds a horizontal fixed-size scroll list with three text items in a Robolectric activity,
 * measures and lays it out at 300 by 100 pixels, and sends a synthetic tap. A listener on the
 * clicked handler records each reported position, and the test checks that only the adapter
 * position under the finger is reported.
 */
package de.brilaro.android.core.ui.mvw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.android.core.modules.application.ModAppUIProperties;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorzFixedSize;

@RunWith(RobolectricTestRunner.class)
public class ScrollListClickTest {

	@Test
	public void aTapOnAChildReportsTheItemPositionUnderTheFinger() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new ModAppUIProperties(new UIProperties.Builder(activity));
		// Each child slot is 100 by 100 pixels, so the 300 px width holds exactly the three items.
		MVW_ScrollListHorzFixedSize list = new MVW_ScrollListHorzFixedSize(activity, 100, 100);
		list.setChildrenClickable(true);
		final List<Integer> clicked = new ArrayList<Integer>();
		list.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
			@Override
			public void onClicked(int position) {
				clicked.add(position);
			}
		});
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = new TextView(activity);
				v.setText("item " + position);
				return v;
			}
		});
		activity.setContentView(list, new ViewGroup.LayoutParams(300, 100));
		// Measured and laid out explicitly so the children have their bounds before the touch
		// events arrive.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 100);
		ShadowLooper.idleMainLooper();

		// three 100 px slots: the tap at x 150 lies on the child of item 1
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point 50 ms apart form a tap, not a scroll; y 20 lies inside the
		// 100 px height.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 20, 0));
		ShadowLooper.idleMainLooper();

		// The list must read exactly [1]: one click, for position 1, and none for the other items.
		assertEquals("[1]", clicked.toString());
	}
}
