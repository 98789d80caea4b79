/*
 * Shows a frames-per-second overlay. Callers call tick() once per frame, and a runnable posted
 * every second turns the tick count into a per-second rate. The runnable also averages that rate
 * over 5 and 10 readings and writes all three into a green TextView. The constructor makes the
 * first post, and the runnable reposts itself only while isOn is set; attach and detach switch
 * isOn.
 */
package de.brilaro.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

public class ViewFPSCounter extends ViewGroup
{
	private static final int PADDING_TEXT_TEXT_DIP = 20;
	private static final int PADDING_TOP_DIP = 50;
	private static final int PADDING_LEFT_DIP = 20;
	private static final int UPDATE_DELAY = 1000;
	private final int PADDING_TEXT_TEXT = UIProperties.dipToPix(PADDING_TEXT_TEXT_DIP); // px
	private final int PADDING_TOP = UIProperties.dipToPix(PADDING_TOP_DIP);
	private final int PADDING_LEFT = UIProperties.dipToPix(PADDING_LEFT_DIP);
	private TextView mInfo;
	private long mMeasureTime;
	/**
	 * Frames counted since the last update. It is reset on each run.
	 */
	private int mTickCounter;

	private float counter5;
	private float counter10;
	private int secondsCounter5;
	private int secondsCounter10;
	private float elapsedTicks5;
	private float elapsedTicks10;

	private StringBuilder mSb;

	/**
	 * Checked after each update to decide whether to post the next one.
	 */
	boolean isOn = true;

	public ViewFPSCounter(Context context)
	{
		super(context);
		mInfo = new TextView(context);
		mInfo.setTextColor(Color.GREEN);
		addView(mInfo);
		mSb = new StringBuilder();
		mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
		postDelayed(m_runUpdateText, UPDATE_DELAY);
	}

	public void tick()
	{
		mTickCounter++;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		isOn = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow()
	{
		isOn = true;
		super.onAttachedToWindow();
	}

	private Runnable m_runUpdateText = new Runnable()
	{

		@Override
		public void run()
		{
			long measureTime = AnimationUtils.currentAnimationTimeMillis();
			long measureTimeDelta = measureTime - mMeasureTime;
			// Example: 55 ticks over 1100 ms give 55 × (1000/1100) = 50.
			float fps = mTickCounter * (1000f / measureTimeDelta);
			mTickCounter = 0;
			mMeasureTime = measureTime;

			counter5 += fps;
			secondsCounter5++;
			// The fifth reading reaches 5, so the 5-reading average is published and both counters
			// restart. The 10-reading average works the same way at ten.
			if (secondsCounter5 > 4)
			{
				secondsCounter5 = 0;
				elapsedTicks5 = counter5 / 5;
				counter5 = 0;
			}

			counter10 += fps;
			secondsCounter10++;
			if (secondsCounter10 > 9)
			{
				secondsCounter10 = 0;
				elapsedTicks10 = counter10 / 10;
				counter10 = 0;
			}

			mSb.setLength(0);

			mSb.append("FPS: ").append(fps);
			// The bracketed number counts readings until the next average. For example, after two
			// readings it shows 3.
			mSb.append("\nFP5S: ").append(elapsedTicks5).append("   (" + (5 - secondsCounter5) + ")");
			mSb.append("\nFP10S: ").append(elapsedTicks10).append("   (" + (10 - secondsCounter10) + ")");

			mInfo.setText(mSb);
			if (isOn)
			{
				postDelayed(m_runUpdateText, UPDATE_DELAY);
			}

		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = PADDING_LEFT;
		int top = PADDING_TOP;

		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View v = getChildAt(i);
			v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
			// Children are stepped down by a fixed gap, not by their heights.
			top += PADDING_TEXT_TEXT;
		}
	}

	public static void AddAndShow(Activity activity)
	{
		final ViewFPSCounter counter = new ViewFPSCounter(activity);
		// -1 is MATCH_PARENT in both directions, so the overlay covers the content.
		activity.addContentView(counter, new ViewGroup.LayoutParams(-1, -1));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			// Each child receives this view's own specs unchanged.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
