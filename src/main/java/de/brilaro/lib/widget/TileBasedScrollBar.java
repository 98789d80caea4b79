/*
 * Draws a scroll thumb as a column of numbered tiles that roll like a drum as the scroll offset
 * changes, plus an optional wide bar showing an item description, and fades both in and out. The
 * host sizes it through setParentSize and setScrollPadding, sets the item count with
 * setScrollRange, then moves the thumb with setScrollOffset. setScrollRange reads the area height
 * that setParentSize computed, so it must run after it. draw() advances both fades and returns
 * true while either runs, so the host keeps redrawing. awake, sleep and awakeFastScroller start
 * fades at once or post delayed fade-out runnables on the parent view, which then invalidate it.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.widget.interfaces.IScrollBar;

public class TileBasedScrollBar implements IScrollBar
{

	/**
	 * Top of the thumb in parent pixels; set only by setScrollOffset, which keeps it between
	 * m_marginTop and m_marginTop + m_scrollScreenAreaH.
	 */
	private float						m_posY					= 1;
	/**
	 * Left edge of the tile column, which setParentSize sets to the parent width minus
	 * SCROLLBTN_W.
	 */
	private int							m_posX					= 1;

	private int							m_marginTop				= 0;
	private int							m_marginBottom			= 0;

	private Rect						m_rTemp					= new Rect();
	/**
	 * Multiplier from thumb travel to tile roll, equal to (range - 1) * DIST_TO_SWITCH /
	 * m_scrollScreenAreaH, so moving the thumb over the whole area rolls the drum by range - 1
	 * tiles.
	 */
	private float						m_spinFactor			= 1;
	/**
	 * Scroll fraction from setScrollOffset, clamped to 0 at the top and 1 at the bottom.
	 */
	private float						m_yPart;

	/**
	 * Equals range - 1 up to float rounding; multiplied by m_yPart it gives the zero-based index
	 * of the centre tile.
	 */
	private float						m_counterPart			= 0;

	private int							m_fastScrollerWidth		= 1;

	// visibility stuff
	private int							m_alpha					= 100;
	/**
	 * Alpha of the description bar and its text, written from the fade on each frame and used as
	 * the start value of the next fade-in.
	 */
	private int							m_alphaFastScroller		= 0;
	private boolean						m_isAwake				= false;
	/**
	 * Stays true through the DELAY_OFF wait after sleep(); only the delayed runnable clears it.
	 */
	private boolean						m_isFastScrollerAwake	= false;

	// descriptions

	private static CharSequence[]		m_strNumbers			= new CharSequence[0];
	/**
	 * Item count from setScrollRange; the centre tile number runs from 1 up to this value, and
	 * below 1 no tiles are drawn.
	 */
	private int							m_items;
	private String						m_strItemDescr			= DEFAULT_ITEM_TEXT;

	private final int					SCROLLBTN_W;
	private final int					SCROLLBTN_H;

	private final int					CENTER_HEIGHT;
	private final int					CENTER_WIDTH;
	private final int					OUTER_HEIGHT;
	private final int					OUTER_WIDTH;

	private final int					SPACE_BETWEEN;
	private final int					OVERLAY_HEIGHT;

	private final int					TEXT_SIZE_SMALL;
	private final int					TEXT_SIZE_BIG;

	private final int					FAST_SCROLLER_HEIGHT;
	private final int					FAST_SCROLLER_SPACE;

	private int							m_scrollScreenAreaH;

	private final int					TEXT_OFFSET_X;
	private final int					TEXT_OFFSET_Y;

	private static final String			DEFAULT_ITEM_TEXT		= "No description";

	private static final int			DEFAULT_TEXT_COLOR		= 0xFF333333;

	/** delay before fading out after going to sleep */
	private static final int			DELAY_OFF				= 1000;

	/**
	 * animation fading time between off and on or vice versa
	 *
	 */
	private static final int			FADING_DURATION			= 500;

	private static final int			ALPHA_AWAKE				= 255;
	private static final int			ALPHA_SLEEP				= 100;

	private static final int			ALPHA_FASTSCROLLER_AWAKE	= 200;
	private static final int			ALPHA_FASTSCROLLER_SLEEP	= 0;

	private final int					TEXT_BASELINE;
	private final int					GAP_SMALL;
	private final int					BIG_TEXT_BASELINE;

	/**
	 * Differences between the centre tile and an outer tile; the growing and shrinking tiles
	 * change by these amounts times the roll fraction.
	 */
	private final int					HEIGHT_DELTA;
	private final int					WIDTH_DELTA;
	private final int					TEXT_SIZE_DELTA;
	/**
	 * Thumb travel, after scaling by m_spinFactor, that rolls the drum by one tile: the centre
	 * height minus one gap.
	 */
	private final int					DIST_TO_SWITCH;

	/** small float for error correction */
	private static final float			FLOAT_ERROR				= 0.000001f;

	/**
	 * Layer bounds: the column width, and the stacked height of two overlays, two gaps and the
	 * centre tile.
	 */
	private final int					WIDTH, HEIGHT;

	private Paint						m_pFastText;
	/**
	 * Fades the tile column between ALPHA_SLEEP and ALPHA_AWAKE, while m_animFadingFastScroller
	 * fades the bar; both write into the shared m_transformation.
	 */
	private AlphaAnimation				m_animFading;
	private AlphaAnimation				m_animFadingFastScroller;
	private Transformation				m_transformation;

	private Paint						m_pTextCounter;
	private Paint						m_pBG;
	private Paint						m_pFastScroller;
	private RectF						m_rBGCenter, m_rOuterBG;
	private RectF						m_rBGOverlay;
	private Paint						m_pTopOverlay;
	private Paint						m_pBottomOverlay;
	private RectF						m_rOuterTop, m_rOuterBottom;

	private View						m_parentView;

	private Rect						m_rHit;
	/**
	 * Area changed by the last draw; setParentSize, draw and drawSmallScroller move its edges, and
	 * it is handed out only as a copy.
	 */
	private Rect						m_rDirty;

	public TileBasedScrollBar(Context ctx, View parent)
	{

		m_parentView = parent;

		SCROLLBTN_W = ViewHelper.dipToPix(ctx, 40);
		SCROLLBTN_H = ViewHelper.dipToPix(ctx, 50);

		CENTER_HEIGHT = ViewHelper.dipToPix(ctx, 30);
		CENTER_WIDTH = ViewHelper.dipToPix(ctx, 40);
		OUTER_HEIGHT = ViewHelper.dipToPix(ctx, 22);
		OUTER_WIDTH = ViewHelper.dipToPix(ctx, 30);
		SPACE_BETWEEN = ViewHelper.dipToPix(ctx, 4);
		OVERLAY_HEIGHT = ViewHelper.dipToPix(ctx, 60);

		TEXT_SIZE_SMALL = ViewHelper.dipToPix(ctx, 14);
		TEXT_SIZE_BIG = ViewHelper.dipToPix(ctx, 18);
		FAST_SCROLLER_HEIGHT = ViewHelper.dipToPix(ctx, 30);
		FAST_SCROLLER_SPACE = ViewHelper.dipToPix(ctx, 10);
		m_scrollScreenAreaH = ViewHelper.dipToPix(ctx, 1);
		TEXT_OFFSET_X = ViewHelper.dipToPix(ctx, 10);
		TEXT_OFFSET_Y = ViewHelper.dipToPix(ctx, 22);

		TEXT_BASELINE = ViewHelper.dipToPix(ctx, 16);
		GAP_SMALL = ViewHelper.dipToPix(ctx, 6);
		BIG_TEXT_BASELINE = ViewHelper.dipToPix(ctx, 21);

		HEIGHT_DELTA = CENTER_HEIGHT - OUTER_HEIGHT;
		WIDTH_DELTA = CENTER_WIDTH - OUTER_WIDTH;
		TEXT_SIZE_DELTA = TEXT_SIZE_BIG - TEXT_SIZE_SMALL;
		DIST_TO_SWITCH = CENTER_HEIGHT - SPACE_BETWEEN;

		WIDTH = SCROLLBTN_W;
		HEIGHT = OVERLAY_HEIGHT + SPACE_BETWEEN + CENTER_HEIGHT + SPACE_BETWEEN + OVERLAY_HEIGHT;

		m_pFastText = new Paint();
		m_pFastText.setColor(DEFAULT_TEXT_COLOR);
		m_pFastText.setTypeface(Typeface.DEFAULT_BOLD);
		m_pFastText.setAlpha(ALPHA_AWAKE);
		m_pFastText.setTextSize(20);
		m_pFastText.setAntiAlias(true);

		// Starts asleep; awake() resets it to fade up from the current alpha.
		m_animFading = new AlphaAnimation(ALPHA_SLEEP, ALPHA_SLEEP);
		m_animFading.setDuration(FADING_DURATION);

		m_animFadingFastScroller = new AlphaAnimation(ALPHA_FASTSCROLLER_SLEEP, ALPHA_FASTSCROLLER_SLEEP);
		m_animFadingFastScroller.setDuration(FADING_DURATION);

		m_transformation = new Transformation();

		m_pTextCounter = new Paint();
		m_pTextCounter.setAntiAlias(true);
		m_pTextCounter.setColor(DEFAULT_TEXT_COLOR);
		m_pTextCounter.setTypeface(Typeface.DEFAULT_BOLD);
		m_pTextCounter.setTextSize(TEXT_SIZE_SMALL);

		m_pBG = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_pBG.setColor(0xffe1e1e1);

		m_pFastScroller = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_pFastScroller.setColor(0xffe1e1e1);

		m_rBGCenter = new RectF(0, 0, ViewHelper.dipToPix(ctx, 50), CENTER_HEIGHT);
		m_rOuterBG = new RectF(ViewHelper.dipToPix(ctx, 10), 0, ViewHelper.dipToPix(ctx, 40), OUTER_HEIGHT);
		m_rBGOverlay = new RectF(0, 0, ViewHelper.dipToPix(ctx, 40), OVERLAY_HEIGHT);

		// Separate copies, so the tiles above and below can be resized without altering the base
		// outer rectangle.
		m_rOuterTop = new RectF(m_rOuterBG);
		m_rOuterBottom = new RectF(m_rOuterBG);

		m_rHit = new Rect();
		m_rDirty = new Rect();

		// prepare alpha overlays
		m_pTopOverlay = new Paint();

		// Three colours with null positions are spread evenly, so the top overlay is transparent
		// over its upper half and ramps to opaque white over its lower half.
		int colorsTop[] =
		{
		0x00000000, 0x00000000, 0xffffffff
		};
		m_pTopOverlay.setShader(new LinearGradient(0, 0, 0, OVERLAY_HEIGHT, colorsTop, null, Shader.TileMode.CLAMP));
		// MULTIPLY scales the layer's colour and alpha by the overlay's, so transparent parts
		// erase the tiles and white leaves them, fading the drum out towards its ends.
		m_pTopOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		m_pBottomOverlay = new Paint();

		int colorsBottom[] =
		{
		0xffffffff, 0x00000000, 0x00000000
		};
		m_pBottomOverlay.setShader(new LinearGradient(0, 0, 0, OVERLAY_HEIGHT, colorsBottom, null,
				Shader.TileMode.CLAMP));
		m_pBottomOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

	}

	public void setTextColor(int color)
	{
		m_pTextCounter.setColor(color);
		m_pFastText.setColor(color);
	}

	/**
	 * Draws up to five number tiles into a layer at m_alpha: the centre tile shows counter, with
	 * up to two tiles above and two below where the counter allows. The roll fraction part runs
	 * from 0 down towards -1 as the thumb moves by one tile. Over that span the centre tile
	 * shrinks to outer size while the tile below grows to centre size; then counter steps up and
	 * part returns to 0.
	 */
	private final void drawSmallScroller(Canvas canvas, float x, float y)
	{
		if (m_items < 1) return;

		// Java's % keeps the dividend's sign, so delta lies in (-DIST_TO_SWITCH, 0]. Example:
		// range 10 and offset 0.5 give -(4.5 * DIST_TO_SWITCH) % DIST_TO_SWITCH = -0.5 *
		// DIST_TO_SWITCH.
		float delta = (-(y - m_marginTop) * m_spinFactor) % DIST_TO_SWITCH;

		// One-based centre number; FLOAT_ERROR stops a product that should be whole but comes out
		// just below it from truncating one too low. Example: range 10 and offset 0.5 give (int)(9
		// * 0.5) + 1 = 5, and offset 1 gives 10.
		int counter = (int) (FLOAT_ERROR + m_counterPart * m_yPart) + 1;

		// stetch factor to display the 'unrolling' of the scroller
		float part = delta / DIST_TO_SWITCH;

		// All negative while rolling; part -0.5 makes the centre tile 4 dip shorter and the tile
		// below 4 dip taller, so both are 26 dip.
		float widthPart = WIDTH_DELTA * part;
		float heightPart = HEIGHT_DELTA * part;
		float heightPartHalf = heightPart / 2;
		float textSizePart = TEXT_SIZE_DELTA * part;

		// Distance from y up to the top tile; subtracting the negative delta lifts all tiles as
		// the roll proceeds.
		float fromCenter = ((OUTER_HEIGHT - SPACE_BETWEEN) * 2) - delta + CENTER_HEIGHT / 2;
		float top = y - fromCenter;

		m_rDirty.top = (int) top;
		m_rDirty.bottom = (int) (y + fromCenter);

		// transform
		int sc = canvas.saveLayerAlpha(x, top, x + WIDTH, top + HEIGHT, m_alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		// The layer is clipped to the column and composited at m_alpha on restore, so the fade and
		// the overlays act on all tiles together.
		canvas.translate(x, top);

		// totally out of view ? If so, don't draw it
		if (part > -0.3f && counter > 2)
		{
			// Drawn only from counter 3 upward, and only while part is above -0.3.
			canvas.drawRect(m_rOuterBG, m_pBG);
			canvas.drawText(m_strNumbers[(counter - 2)], 0, m_strNumbers[(counter - 2)].length(), TEXT_BASELINE,
					TEXT_BASELINE, m_pTextCounter);
		}

		// 1st movement is always OUTER_HEIGHT + SPACE_BETWEEN

		canvas.translate(0, OUTER_HEIGHT + SPACE_BETWEEN);

		// The tile above the centre exists from counter 2 upward; its rectangle is reset to the
		// base outer size.
		if (counter > 1)
		{
			m_rOuterTop.bottom = m_rOuterBG.bottom;
			m_rOuterTop.left = m_rOuterBG.left;
			canvas.drawRect(m_rOuterTop, m_pBG);
			canvas.drawText(m_strNumbers[(counter - 1)], 0, m_strNumbers[(counter - 1)].length(), TEXT_BASELINE,
					TEXT_BASELINE, m_pTextCounter);
		}

		// movement same for all
		canvas.translate(0, OUTER_HEIGHT + SPACE_BETWEEN);

		// The centre tile shrinks while rolling: heightPart and widthPart are negative, so its
		// bottom rises and its left edge moves right.
		m_rBGCenter.bottom = CENTER_HEIGHT + heightPart;
		m_rBGCenter.left = -widthPart;

		canvas.drawRect(m_rBGCenter, m_pBG);

		// draw big text
		m_pTextCounter.setTextSize(TEXT_SIZE_BIG + textSizePart);
		// The text size set here and further below stays on the shared paint for the tiles drawn
		// after it.
		canvas.drawText(m_strNumbers[(counter)], 0, m_strNumbers[(counter)].length(), GAP_SMALL - widthPart,
				BIG_TEXT_BASELINE + heightPartHalf, m_pTextCounter);

		// movement depends on how we should react to the array bounds
		canvas.translate(0, CENTER_HEIGHT + SPACE_BETWEEN + heightPart);

		// Drawn only while a next number exists, so counter + 1 is at most m_items.
		if (counter < m_items)
		{
			m_rOuterBottom.bottom = m_rOuterBG.bottom - heightPart;
			m_rOuterBottom.left = m_rOuterBG.left + widthPart;
			canvas.drawRect(m_rOuterBottom, m_pBG);
			m_pTextCounter.setTextSize(TEXT_SIZE_SMALL - textSizePart);
			canvas.drawText(m_strNumbers[(counter + 1)], 0, m_strNumbers[(counter + 1)].length(), TEXT_BASELINE
					+ widthPart, TEXT_BASELINE - heightPartHalf, m_pTextCounter);
		}

		// An exception while drawing the last tile is printed and drawing goes on, so the overlays
		// are still drawn and the layer is restored.
		try
		{

			canvas.translate(0, OUTER_HEIGHT + SPACE_BETWEEN - heightPart);

			// last value

			if (part < 0.3f && counter < m_items - 1)
			{

				// Uses indices up to m_items + 1, which lie within the range + 3 strings that
				// setScrollRange prepares.
				canvas.drawRect(m_rOuterBG, m_pBG);
				m_pTextCounter.setTextSize(TEXT_SIZE_SMALL);
				canvas.drawText(m_strNumbers[(counter + 2)], 0, m_strNumbers[(counter + 2)].length(), TEXT_BASELINE,
						TEXT_BASELINE, m_pTextCounter);

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Moving back by delta pins both overlays to y: the bottom one lands at y + 5 *
		// SPACE_BETWEEN + CENTER_HEIGHT - CENTER_HEIGHT / 2 and the top one at y + 3 *
		// SPACE_BETWEEN - CENTER_HEIGHT / 2 - OVERLAY_HEIGHT, whatever the roll.
		canvas.translate(0, -delta - OUTER_HEIGHT - SPACE_BETWEEN);

		// bottom overlay
		canvas.drawRect(m_rBGOverlay, m_pBottomOverlay);

		canvas.translate(0, -SPACE_BETWEEN - CENTER_HEIGHT - SPACE_BETWEEN - OVERLAY_HEIGHT);
		canvas.drawRect(m_rBGOverlay, m_pTopOverlay);

		canvas.restoreToCount(sc);
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Advances both fades, draws the bar when it is awake or still fading, then draws the tiles;
	 * returns true while a fade runs so the caller draws another frame.
	 */
	@Override
	public boolean draw(Canvas canvas)
	{

		boolean needToRedraw = false;

		// evaluate fading times
		if (!m_animFading.hasEnded())
		{
			needToRedraw = true;
			m_animFading.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_transformation);
			m_alpha = (int) m_transformation.getAlpha();
		}

		if (!m_animFadingFastScroller.hasEnded())
		{
			needToRedraw = true;
			m_animFadingFastScroller.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_transformation);
			m_alphaFastScroller = (int) m_transformation.getAlpha();
			m_pFastText.setAlpha(m_alphaFastScroller);
			m_pFastScroller.setAlpha(m_alphaFastScroller);
		}

		// large scroller
		if (m_isFastScrollerAwake || !m_animFadingFastScroller.hasEnded())
		{
			// The bar starts at FAST_SCROLLER_SPACE, so the dirty area widens to the left edge
			// while the bar shows.
			m_rDirty.left = 0;
			canvas.drawRect(FAST_SCROLLER_SPACE, m_posY, FAST_SCROLLER_SPACE + m_fastScrollerWidth, m_posY
					+ FAST_SCROLLER_HEIGHT, m_pFastScroller);
			canvas.drawText(m_strItemDescr, FAST_SCROLLER_SPACE + TEXT_OFFSET_X, m_posY + TEXT_OFFSET_Y, m_pFastText);
		}
		else
		{
			m_rDirty.left = m_posX;
		}

		// small scroller
		drawSmallScroller(canvas, m_posX, m_posY);

		return needToRedraw;
	}

	@Override
	public void setParentSize(int w, int h, int oldw, int oldh)
	{
		// Thumb travel is the height minus both margins and SCROLLBTN_H. Example: h 800, zero
		// margins and density 1 give 800 - 50 = 750.
		m_scrollScreenAreaH = h - m_marginTop - m_marginBottom - SCROLLBTN_H;
		m_posX = (w) - SCROLLBTN_W;

		// Example: w 480 at density 1 puts the column at 440 and leaves 440 - 20 = 420 for the
		// bar.
		m_fastScrollerWidth = m_posX - FAST_SCROLLER_SPACE - FAST_SCROLLER_SPACE;

		m_rHit.left = m_posX;
		m_rHit.right = w;

		m_rDirty.left = m_posX;
		m_rDirty.right = w;
	}

	@Override
	public void setScrollPadding(int left, int top, int right, int bottom)
	{
		// top and bottom padding
		m_marginTop = top;
		m_marginBottom = bottom;
	}

	@Override
	public void setScrollRange(int range)
	{
		// we add 3 so we can display chars on top and bottom, too
		if (range > m_strNumbers.length - 1)
		{
			// The shared static array only grows, to range + 3 strings from "0" to "range + 2", so
			// index counter + 2 stays valid; a smaller range reuses it.
			m_strNumbers = new CharSequence[range + 3];
			for (int i = 0; i < m_strNumbers.length; i++)
				m_strNumbers[i] = Integer.toString(i);
		}
		m_items = range;

		// Uses the m_scrollScreenAreaH current at this call; m_counterPart cancels the same factor
		// back to range - 1, so range 10 gives 9.
		m_spinFactor = ((range - 1) / ((float) m_scrollScreenAreaH / DIST_TO_SWITCH));
		m_counterPart = ((float) m_scrollScreenAreaH / DIST_TO_SWITCH) * m_spinFactor;
	}

	@Override
	public void setScrollSpace(int scrollSpace)
	{
		// not supported
	}

	@Override
	public void setScrollOffset(float percent)
	{
		// Offsets outside 0..1 are clamped. Example: a top margin of 10, an area of 400 and offset
		// 0.25 put the thumb at 110.
		m_yPart = Math.min(1, Math.max(0, percent));

		float y = m_marginTop + m_yPart * m_scrollScreenAreaH;

		// When the area height is negative, this clamp pins the thumb to m_marginTop.
		m_posY = Math.max(m_marginTop, Math.min(m_marginTop + m_scrollScreenAreaH, y));

		m_rHit.top = (int) m_posY;
		m_rHit.bottom = (int) (m_posY + CENTER_HEIGHT);
	}

	@Override
	public void awake()
	{
		// if scroll bar is not visible, wake up and start animation
		if (!m_isAwake)
		{
			// Fading from the current alpha avoids a jump when waking mid fade-out, and any
			// pending delayed fade-out is cancelled.
			m_isAwake = true;
			m_parentView.removeCallbacks(m_ttGoSleep);
			m_animFading.set(m_alpha, ALPHA_AWAKE);
			m_animFading.start();
		}
	}

	@Override
	public void sleep()
	{
		if (m_isAwake)
		{
			// The fade-out starts only after DELAY_OFF ms; removing before posting leaves a single
			// pending runnable, which awake() cancels if called within the delay.
			m_isAwake = false;
			m_parentView.removeCallbacks(m_ttGoSleep);
			m_parentView.postDelayed(m_ttGoSleep, DELAY_OFF);
			if (m_isFastScrollerAwake)
			{
				// The bar's own delayed fade-out is scheduled only while the bar is awake; awake()
				// does not cancel it, but awakeFastScroller() does.
				m_parentView.removeCallbacks(m_ttGoSleepFastScroller);
				m_parentView.postDelayed(m_ttGoSleepFastScroller, DELAY_OFF);
			}
		}
	}

	/**
	 * Fades from ALPHA_AWAKE rather than from the current alpha, and invalidates the parent so
	 * that draw() runs the fade.
	 */
	private Runnable	m_ttGoSleep				= new Runnable()
												{

													@Override
													public void run()
													{
														m_animFading.set(ALPHA_AWAKE, ALPHA_SLEEP);
														m_animFading.start();
														m_parentView.invalidate();
													}
												};

	private Runnable	m_ttGoSleepFastScroller	= new Runnable()
												{

													@Override
													public void run()
													{
														m_animFadingFastScroller.set(ALPHA_FASTSCROLLER_AWAKE,
																ALPHA_FASTSCROLLER_SLEEP);
														m_animFadingFastScroller.start();
														// Clearing the flag here keeps the bar drawn through
														// the delay; after that it is drawn only while its
														// fade runs.
														m_isFastScrollerAwake = false;
														m_parentView.invalidate();
													}
												};

	@Override
	public Rect getHitRect()
	{
		return m_rHit;
	}

	@Override
	public void awakeFastScroller()
	{
		// The fast scroller is never shown without the small scroller being awake; a sleep still
		// pending from an earlier request is called off even while the fast scroller is awake.
		awake();
		m_parentView.removeCallbacks(m_ttGoSleepFastScroller);
		if (!m_isFastScrollerAwake)
		{
			m_isFastScrollerAwake = true;
			m_animFadingFastScroller.set(m_alphaFastScroller, ALPHA_FASTSCROLLER_AWAKE);
			m_animFadingFastScroller.start();
		}

	}

	@Override
	public void setItemDescription(String description)
	{
		m_strItemDescr = description;
	}

	@Override
	public boolean isFastScrollerVisible()
	{
		return m_isFastScrollerAwake || !m_animFadingFastScroller.hasEnded();
	}

	@Override
	public Rect getDirtyRect()
	{
		// Hands out a copy in a reused rectangle, so callers changing it leave m_rDirty intact;
		// the same object comes back on every call.
		m_rTemp.set(m_rDirty);
		return m_rTemp;
	}

}
