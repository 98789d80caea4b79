/*
 * Debug overlay that shows frames per second in a green TextView laid over an activity. Drawing
 * code calls the static Tick once per frame, and a runnable posted every second turns the tick
 * count into a per-second rate and resets it. The same runnable keeps 5- and 10-second averages
 * and writes all three into the text.
 */
package de.brilaro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

public class FPSCounterView extends ViewGroup {

	/**
	 * Interval between text updates, and the period the tick count is scaled against.
	 */
	private static final int UPDATE_DELAY = 1000; // milliseconds
	private static final int PADDING_TEXT_TEXT_DIP = 20;
	private static final int PADDING_TOP_DIP = 50;
	private static final int PADDING_LEFT_DIP = 20;

	private long mMeasureTime;
	private TextView mInfo;
	/**
	 * Pixel sizes converted from the DIP constants once, at construction.
	 */
	private final int PADDING_TEXT_TEXT;
	private final int PADDING_TOP;
	private final int PADDING_LEFT;
	private StringBuilder mSb;

	/**
	 * Static, so Tick calls are shared by all instances and every update reads and resets the same
	 * counter.
	 */
	private static int mTickCounter;

	public FPSCounterView(Context context) {
		super(context);

		PADDING_TEXT_TEXT = ViewHelper.dipToPix(context,
				PADDING_TEXT_TEXT_DIP);
		PADDING_TOP = ViewHelper.dipToPix(context, PADDING_TOP_DIP);
		PADDING_LEFT = ViewHelper.dipToPix(context, PADDING_LEFT_DIP);

		this.mInfo = new TextView(context);
		mInfo.setTextColor(Color.GREEN);
		this.addView(mInfo);
		this.mSb = new StringBuilder();

		mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
		// Starts the self-reposting update loop one interval after construction, timed from
		// mMeasureTime.
		this.postDelayed(m_runUpdateText, UPDATE_DELAY);

	}

	/**
	 * Call this on each draw call, e.g. perform a tick
	 */
	public static void Tick() {
		mTickCounter++;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are stacked downward by a fixed PADDING_TEXT_TEXT step, not by their heights.
		int left = PADDING_LEFT;
		int top = PADDING_TOP;
		int childCount = this.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top
					+ child.getMeasuredHeight());
			top += PADDING_TEXT_TEXT;
		}

	}

	public static void AddAndShow(Activity activity) {
		FPSCounterView muv = new FPSCounterView(activity);
		activity.addContentView(muv, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = this.getChildCount();

		for (int i = 0; i < childCount; i++) {
			this.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private float counter5;
	private float counter10;
	private int secondsCounter5;
	private int secondsCounter10;
	private float elapsedTicks5;
	private float elapsedTicks10;

	private Runnable m_runUpdateText = new Runnable() {

		@Override
		public void run() {
			long now = AnimationUtils.currentAnimationTimeMillis();
			long elapsedTime = (now - mMeasureTime);
			// Ticks are scaled to one second by the real elapsed time: 60 ticks in 1200 ms give 60
			// × (1000/1200) = 50.
			float elapsedTicks = mTickCounter * (1000 / (float) elapsedTime);
			mTickCounter = 0;
			mMeasureTime = now;

			counter5 += elapsedTicks;

			// After the fifth update the five summed rates are averaged; the text counts down the
			// 5 - secondsCounter5 updates left.
			if (++secondsCounter5 > 4) {
				secondsCounter5 = 0;
				elapsedTicks5 = (counter5 / 5);
				counter5 = 0;
			}

			counter10 += elapsedTicks;

			if (++secondsCounter10 > 9) {
				secondsCounter10 = 0;
				elapsedTicks10 = (counter10 / 10);
				counter10 = 0;
			}

			mSb.setLength(0);
			mSb.append("FPS: ").append(elapsedTicks);
			mSb.append("\nFP5S: ").append(elapsedTicks5)
					.append("   (" + (5 - secondsCounter5) + ")");
			mSb.append("\nFP10S: ").append(elapsedTicks10)
					.append("   (" + (10 - secondsCounter10) + ")");
			mInfo.setText(mSb);
			// Reposts itself, so updates go on every interval for as long as the view's handler
			// runs.
			FPSCounterView.this.postDelayed(m_runUpdateText, UPDATE_DELAY);

		}
	};

}
