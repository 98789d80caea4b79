/*
 * Draws a full-size overlay with one green TextView listing JVM heap and native heap figures in
 * MiB, plus the loaded class count. The constructor schedules the first refresh one second after
 * construction, and each refresh then schedules the next one 5 seconds later. Layout places
 * children at fixed dp offsets. Touches are never consumed, so the overlay does not block input
 * meant for the views below it.
 */
package de.brilaro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

/**
 * Overlay that periodically shows the current memory usage.
 */
public class MemUsageView extends ViewGroup {
	private TextView m_tvInfo;
	private StringBuilder m_sb;

	public MemUsageView(Context context) {
		super(context);
		
		
		m_tvInfo = new TextView(context);
		addView(m_tvInfo);
		m_tvInfo.setTextColor(Color.GREEN);
		m_sb = new StringBuilder();
		// The runnable and the padding fields are field initializers, which run after
		// super(context) and before this body, so they are already set here.
		postDelayed(m_runUpdateText, 1000);
	}

	private static final int UPDATE_DELAY = 5000;

	private Runnable m_runUpdateText = new Runnable() {
		@Override
		public void run() {
			// The same builder is cleared and refilled on every refresh to avoid new allocations.
			m_sb.setLength(0);
			// Byte counts are divided by 1024 twice to give MiB, e.g. 268435456 bytes shows as
			// 256.0.
			m_sb.append("Run Max: ").append(Runtime.getRuntime().maxMemory() / 1024.0f / 1024.0f);
			m_sb.append("\nRun Tot: ").append(Runtime.getRuntime().totalMemory() / 1024.0f / 1024.0f);
			m_sb.append("\nRun Fre: " + Runtime.getRuntime().freeMemory() / 1024.0f / 1024.0f);
			m_sb.append("\nNat Siz: " + android.os.Debug.getNativeHeapSize() / 1024.0f / 1024.0f);
			m_sb.append("\nNat All: " + android.os.Debug.getNativeHeapAllocatedSize() / 1024.0f / 1024.0f);
			m_sb.append("\nNat Fre: " + android.os.Debug.getNativeHeapFreeSize() / 1024.0f / 1024.0f);
			m_sb.append("\nLoaded Classes: " + android.os.Debug.getLoadedClassCount());
			m_tvInfo.setText(m_sb);
			// Each run posts itself again, which keeps the refresh cycle going.
			postDelayed(m_runUpdateText, UPDATE_DELAY);
		}
	};
	
	public static void AddAndShow(Activity activity) {
		MemUsageView muv = new MemUsageView(activity);
		// addContentView adds the overlay on top of the activity's existing content instead of
		// replacing it.
		activity.addContentView(muv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed.
		return false;
	}

	/**
	 * The dp values are converted to pixels once, at construction, using the context passed to
	 * super.
	 */
	private final int PADDING_TEXT_TEXT = ViewHelper.dipToPix(getContext(), 20),
			PADDING_TOP = ViewHelper.dipToPix(getContext(), 50),
			PADDING_LEFT = ViewHelper.dipToPix(getContext(), 20);

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = PADDING_LEFT;
		int top = PADDING_TOP;

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());

			// Each following child moves down by a fixed 20 dp rather than by its own height.
			top += PADDING_TEXT_TEXT;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Children are measured with the parent's own specs, so the text view may take up to
			// the full overlay size.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
