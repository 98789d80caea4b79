/*
 * Puts a fixed-height title strip above a panel's content. setView wraps the given view in a
 * vertical LinearLayout with a TitleView on top and passes that wrapper to the superclass. The
 * TitleView draws the panel's name from getName() in bold, with a line under it.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.lib.widget.interfaces.IPanel;

public abstract class TitlePanel<ResSig extends IPanel.ResultSignal> extends Panel<ResSig>
{

	private TitleView	m_titleView;

	public TitlePanel(Context ctx, String name, View view)
	{
		super(ctx, name, view);
	}

	public TitlePanel(Context ctx, String name, int id)
	{
		super(ctx, name, id);
	}

	protected TitlePanel(Context ctx, String name)
	{
		super(ctx, name);
	}

	@Override
	protected void setView(View v)
	{
		// Each call builds a new wrapper and a new title view, replacing m_titleView.
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);

		m_titleView = new TitleView(getContext());

		ll.addView(m_titleView);
		ll.addView(v);
		super.setView(ll);

	}

	private class TitleView extends View
	{

		@SuppressWarnings("unused")
		private final int	HEIGHT_DIP	= 30;

		private final int	TEXT_BASELINE;
		private final int	GAP_SMALL;
		private final int	HEIGHT;

		private Paint		m_pLine;
		private Paint		m_pTextBigger;

		public TitleView(Context context)
		{
			super(context);
			TEXT_BASELINE = ViewHelper.dipToPix(context, 16);
			GAP_SMALL = ViewHelper.dipToPix(context, 6);
			HEIGHT = ViewHelper.dipToPix(context, 30);

			m_pLine = new Paint();
			m_pLine.setColor(0xFF444444);

			m_pTextBigger = new Paint();
			m_pTextBigger.setTypeface(Typeface.DEFAULT_BOLD);
			m_pTextBigger.setTextSize(ViewHelper.dipToPix(context, 16));
			m_pTextBigger.setAntiAlias(true);
			m_pTextBigger.setColor(0xFF444444);
		}

		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			super.dispatchDraw(canvas);
			int w = getWidth();
			int posY = TEXT_BASELINE;

			canvas.drawText(getName(), 0, posY, m_pTextBigger);
			posY += GAP_SMALL;
			canvas.drawLine(0, posY, w, posY, m_pLine);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A width below 10 px, such as a spec of size 0, falls back to the width of the name's
			// text.
			if (width < 10) width = (int) m_pTextBigger.measureText(getName());
			int height = HEIGHT;

			setMeasuredDimension(width, height);
		}

	}

}
