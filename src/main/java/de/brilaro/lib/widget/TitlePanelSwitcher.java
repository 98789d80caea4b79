/*
 * Draws the current panel's title over a PanelSwitcher: a background strip, the bold title and a
 * line beneath it, painted after the children. A 30 dip top padding reserves that space, and
 * setTitleVisibility removes the padding and the drawing together.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import de.brilaro.lib.widget.interfaces.IPanel;

public class TitlePanelSwitcher extends PanelSwitcher
{

	private final int		PADDING_TOP_DIP	= 30;

	private final int		mBackgroundColor;

	private final int		TEXT_BASELINE;
	private final int		GAP_SMALL;

	private Paint			m_pLine;
	private Paint			m_pTextBigger;

	private Rect			m_rTopBG;
	private Paint			m_pTopBG;

	/**
	 * Read by dispatchDraw on each frame; change it only through setTitleVisibility so that the
	 * padding follows.
	 */
	private int				m_titleVisibility	= View.VISIBLE;

	public TitlePanelSwitcher(int backgroundColor, Context ctx, IPanel<? extends IPanel.ResultSignal>... panels)
			throws Exception
	{
		super(ctx, panels);
		mBackgroundColor = backgroundColor;
		TEXT_BASELINE = ViewHelper.dipToPix(ctx, 16);
		GAP_SMALL = ViewHelper.dipToPix(ctx, 6);

		m_pTextBigger = new Paint();
		m_pTextBigger.setTypeface(Typeface.DEFAULT_BOLD);
		m_pTextBigger.setTextSize(ViewHelper.dipToPix(ctx, 16));
		m_pTextBigger.setAntiAlias(true);
		m_pTextBigger.setColor(0xFF444444);

		m_pLine = new Paint();
		m_pLine.setColor(0xFF444444);

		// A strip 24 dip high, whose right edge onLayout sets.
		m_rTopBG = new Rect(0, 0, 0, ViewHelper.dipToPix(ctx, 24));

		m_pTopBG = new Paint();
		m_pTopBG.setColor(mBackgroundColor);

		setPadding(0, ViewHelper.dipToPix(ctx, 30), 0, 0);
	}

	public TitlePanelSwitcher(int backgroundColor, Context ctx) throws Exception
	{
		// Delegates with a null panel array.
		this(backgroundColor, ctx, (IPanel[]) null);
	}

	protected void setTitleVisibility(int value)
	{
		m_titleVisibility = value;
		if (m_titleVisibility == View.VISIBLE) {
			setPadding(0, ViewHelper.dipToPix(getContext(), PADDING_TOP_DIP), 0, 0);
		} else {
			setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Returns the title drawn above the panels; may be overridden by subclasses.
	 */
	protected String getTitle()
	{
		// Called on every draw, so the title follows whichever panel is current.
		return getCurrentPanel().getName();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Baseline at 16 dip and the line at 22 dip, both inside the 24 dip strip and the 30 dip
		// padding.
		if (m_titleVisibility == View.VISIBLE) {
			int w = getWidth();
			int posY = TEXT_BASELINE;

			canvas.drawRect(m_rTopBG, m_pTopBG);
			canvas.drawText(getTitle(), 0, posY, m_pTextBigger);
			posY += GAP_SMALL;
			canvas.drawLine(0, posY, w, posY, m_pLine);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Sets the strip's right edge to the right coordinate passed to each layout.
		m_rTopBG.right = right;
	}

}
