/*
 * Shows one text label inside a ViewSwitcher and shrinks its font while measuring so the text fits
 * the offered width, less a padding, and an optional maximum set by setMaximumTextWidth. The same
 * padding also enlarges the reported hit rectangle above and below. Text colour follows the
 * enabled and pressed state: setEnabled sets it at once, and onDraw sets it again before each draw
 * so the pressed colour shows. fadeIn and fadeOut play alpha animations on the whole switcher.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import de.brilaro.lib.widget.helper.ComponentTooltipInfo;
import de.brilaro.lib.widget.interfaces.IViewFadeable;
import de.brilaro.lib.widget.interfaces.TooltipInfo;

public class TextViewSwitcher extends ViewSwitcher implements IViewFadeable,
		TooltipInfo {
	public static final int DEFAULT_TEXTSIZE_DIP = 16;
	private static final int DEFAULT_ENABLED_COLOR = Color.WHITE;
	private static final int DEFAULT_DISABLED_COLOR = 0xff777777;
	private static final int DEFAULT_PRESSED_COLOR = Color.WHITE;
	private static final int DEFAULT_FADING_TIME = 250;
	private final String DEFAULT_TEXT = "TextPanel";

	TextView m_textView;
	private int m_colorPressed = DEFAULT_PRESSED_COLOR;
	private AlphaAnimation m_animFadingIn;
	private AlphaAnimation m_animFadingOut;

	private ComponentTooltipInfo m_tooltipInfo;
	private int mMaxTextWidthContraint = Integer.MAX_VALUE;

	/**
	 * Ten dip in pixels, used both to enlarge the hit rectangle vertically and to narrow the width
	 * available for text.
	 */
	private final int hitPaddingPx;

	public TextViewSwitcher(Context ctx) {
		super(ctx);
		hitPaddingPx = ViewHelper.dipToPix(ctx, 10);
		// setFillAfter keeps the final alpha after the animation ends, so a faded-out view stays
		// invisible until fadeIn runs.
		m_animFadingIn = new AlphaAnimation(0.0f, 1.0f);
		m_animFadingIn.setDuration(DEFAULT_FADING_TIME);
		m_animFadingIn.setFillAfter(true);

		m_animFadingOut = new AlphaAnimation(1.0f, 0.0f);
		m_animFadingOut.setDuration(DEFAULT_FADING_TIME);
		m_animFadingOut.setFillAfter(true);
		initViews(ctx);
		addViews();
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// eventuell ist der Text zu lang um in width zu passen? das verringert
		// dann aber nicht die Groesse an j-position, so dass die Schrift
		// visuell
		// abgeschnitten ist. daher schlaegt das erste Measure immer fehl, so
		// dass ein zweites notwendig ist.

		// den Text komplett unskaliert messen
		m_textView.setTextSize(DEFAULT_TEXTSIZE_DIP);
		// The size was reset to the default just before, so a shrink from an earlier pass is
		// undone and the unspecified width gives the text's natural width.
		m_textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
		// ermittele den "ideal" Skalierungsfaktor damit der Text in width hinpasst
		float allowed = MeasureSpec.getSize(widthMeasureSpec)-hitPaddingPx;
		allowed = Math.min(allowed, mMaxTextWidthContraint);
		// Example: offered width 210 px, padding 10 px, natural text width 250 px gives allowed
		// 200, fac 0.8 and a size of 0.8 × 16 = 12.8. A natural width of zero makes the float
		// division give infinity, or NaN when allowed is also zero; neither is below 1, so the
		// default size stays.
		float fac = allowed / m_textView.getMeasuredWidth();
		if (fac < 1){
			// und ermittele dann die Schriftgroesse die noetig ist
			if (fac!=0){
				float fontSize = fac*DEFAULT_TEXTSIZE_DIP;
				m_textView.setTextSize(fontSize);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setMaximumTextWidth(int w){
		mMaxTextWidthContraint = w;
		// forceLayout clears the cached measurement so onMeasure runs again even if the parent
		// passes the same specs.
		forceLayout();
		requestLayout();
	}

	void initViews(Context ctx) {
		m_textView = new TextView(ctx) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Returning false leaves touches unconsumed by the label, so they pass up to the
				// switcher itself.
				return false;
			}

			@Override
			public void setLayoutParams(ViewGroup.LayoutParams params) {
				// always take up all height (to make hit rect correct), but not
				// more
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
				super.setLayoutParams(params);
			}
		};
		m_textView.setDrawingCacheEnabled(true);
		m_textView.setText(DEFAULT_TEXT);
		m_textView.setTextSize(DEFAULT_TEXTSIZE_DIP);
		m_textView.setTextColor(DEFAULT_ENABLED_COLOR);
		m_textView.setGravity(Gravity.CENTER_VERTICAL);
	}
	@Override
	public void getHitRect(Rect outRect) {
		super.getHitRect(outRect);
		// Widens only vertically: a view spanning y 100 to 140 with 15 px padding reports 85 to
		// 155.
		outRect.top-=hitPaddingPx;
		outRect.bottom+=hitPaddingPx;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setColorPressed(int color) {
		m_colorPressed = color;
	}

	void addViews() {
		
		addSwitchView(m_textView);
		setSwitchView(m_textView);
	}

	public final void setText(CharSequence text) {
		m_textView.setText(text);
	}

	public final CharSequence getText() {
		return m_textView.getText();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}

	public void showTextPanel() {
		switchViewFast(m_textView);
	}

	public boolean isTextViewVisible() {
		return getCurrentSwitchView() == m_textView;
	}

	@Override
	public void fadeOut() {
		// reset rewinds the shared animation instance so a repeated fadeOut starts again from full
		// alpha.
		m_animFadingOut.reset();
		startAnimation(m_animFadingOut);
	}

	@Override
	public void fadeIn() {
		m_animFadingIn.reset();
		startAnimation(m_animFadingIn);
	}

	@Override
	public ComponentTooltipInfo getTooltipInfo() {
		return m_tooltipInfo;
	}

	@Override
	public void setTooltipInfo(ComponentTooltipInfo holder) {
		m_tooltipInfo = holder;
	}

	@Override
	public void addSwitchView(View switchView) {
		super.addSwitchView(switchView);
	}

	public TextView getTextView() {
		return m_textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Disabled wins over pressed: a disabled view is grey even while pressed, and an enabled
		// one uses m_colorPressed only while pressed.
		m_textView.setTextColor(isEnabled() ? (isPressed() ? m_colorPressed
				: DEFAULT_ENABLED_COLOR) : DEFAULT_DISABLED_COLOR);
		super.onDraw(canvas);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Sets the colour right away rather than at the next draw; the pressed state is not
		// considered here.
		m_textView.setTextColor(enabled ? DEFAULT_ENABLED_COLOR
				: DEFAULT_DISABLED_COLOR);
	}
}
