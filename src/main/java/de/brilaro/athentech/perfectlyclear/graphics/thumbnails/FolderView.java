package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.utils.math.Vec2DInt;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.view.animation.RotTransAnimation;
import de.brilaro.lib.view.dnd.DnDAbleView;
import de.brilaro.lib.widget.ListView;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;
import de.brilaro.lib.widget.interfaces.TooltipInfo;

/**
 * This view represents a folder item in the folder view.
 * It holds up to 3 thumbnails and an text label underneath those
 */
public class FolderView extends View implements IThumbnailView, TooltipInfo, ListView.IAnimatableListViewItem, DnDAbleView {

	/** the height in dip */
	private static final int HEIGHT_DIP = 140;

	/** the width in dip */
	public static final int WIDTH_DIP = 110;

	/** the text padding in dip */
	private static final int TEXT_PADDING_DIP = 20;

	/** distance to the left edge of the container in dip */
	public static final int PX_PICOFFSET_FROM_LEFTEDGE = 0;

	/** distance to the right edge of the container in dip */
	public static final int PX_PICOFFSET_FROM_RIGHTEDGE = 60;

	static final int TOUCH_MODE_DOWN = 0;

	static final int TOUCH_MODE_FLING = 4;

	static final int TOUCH_MODE_REST = -1;

	/** the current id of the entry */
	private int mId;

	/** the tooltip info */
	private ComponentTooltipInfo		_componentTooltipInfo;

	/** the height in pixel */
	private final int HEIGHT = ViewHelper.dipToPix( getContext(), HEIGHT_DIP );

	/** the width in pixel */
	private final int WIDTH = ViewHelper.dipToPix( getContext(), WIDTH_DIP );

	/** distance to the left edge of the container */
	public final int PICOFFSET_FROM_LEFTEDGE = ViewHelper.dipToPix( getContext(), PX_PICOFFSET_FROM_LEFTEDGE );

	/** distance to the right edge of the container */
	public final int PICOFFSET_FROM_RIGHTEDGE = ViewHelper.dipToPix( getContext(), PX_PICOFFSET_FROM_RIGHTEDGE );

	/** the padding when drawing the text */
	private final int TEXT_PADDING = ViewHelper.dipToPix(getContext(), TEXT_PADDING_DIP);

    /** this is the per vertex margin used for the text drawing when there are text and selection bg */
    private final float textBgMargin = ViewHelper.dipToPix(getContext(), 8);

    /** the size of the height of a normal text. this must take into account all kind of characters */
	final private int m_textHeight;

	/** text paint in normal state */
	private Paint m_pTextEnabled;

	/** text paint in pressed state */
	private Paint m_pTextPressed;

	/** background bounds for the pressed text */
	private RectF m_rTextBG;
	
	/** position */
	private int m_textPosX;

	/** position */
	private int m_textPosY;

	/** background properties for pressed items */
	private Paint m_pTextBGSelected;

	/** the paint used to paint the thumbnails on the canvas */
	private Paint m_pThumbnails;

	/** default thumbnail width */
	private int m_defaultThumbnailWidth;

	/** default thumbnail height */
	private int m_defaultThumbnailHeight;

	/** default thumbnails type */
	private Bitmap.Config m_defaultThumbnailType;

	/** the images used to draw small images on the front */
	private RotatedThumbnail[] m_thumbnails = null;

	/** positioning */
	private int[] m_endPositions = null;

	/** all pics that will appear above the folder in the listview are animated */
	private RotTransAnimation[] m_animations = null;

	/** number of thumbnails shown */
	private int m_thumbnailCount = 0;

	/** name of a folder */
	private String m_sourceName = "";

	/** the original source, never changed */
	private String m_origSourceName;

    /** max random offset towards position random pictures */
	private final int maxRandomOffset = ViewHelper.dipToPix(getContext(), 10);

	/** maximum number of thumbnails drawn */
	public static final int MAX_THUMBNAILS = 3;

	/** was the text positioned on the first layout? */
	private boolean m_layouted = false;

	/** were the animations set up on measure? */
	private boolean m_measured = false;

	/** number of pictures in this folder */
	private int m_children = 0;

	/** transformation object to save the new coordinates when using matrix */
	private Transformation m_transformation;

	/** bitmap for drag and drop, released on detach */
	private ManagedBitmap m_bDnD = null;

	/**
	 * Builds a folder tile whose thumbnails are created lazily in setThumbnailCount, so nothing is
	 * drawn until that is called with a count above zero.
	 */
	public FolderView( Context con, int defaultThumbnailWidth, int defaultThumbnailHeight, Bitmap.Config defaultThumbnailType ) {
		super( con );

		// set default thumb sizes
		m_defaultThumbnailWidth = defaultThumbnailWidth;
		m_defaultThumbnailHeight = defaultThumbnailHeight;
		m_defaultThumbnailType = defaultThumbnailType;

		// init matrix obj to be used when drawing thumbnails
		m_transformation = new Transformation();

		/* the height of our target font, including some margin for "." and ",", */
		m_textHeight = ViewHelper.dipToPix( con, 14 );

		// paint text
		m_pTextEnabled = new Paint();
		m_pTextEnabled.setColor( Color.WHITE );
		m_pTextEnabled.setTypeface( Typeface.DEFAULT );
		m_pTextEnabled.setAntiAlias( true );
		m_pTextEnabled.setTextSize( ViewHelper.dipToPix( con, 16 ) );

		// paint text pressed
		m_pTextPressed = new Paint();
		m_pTextPressed.setColor( Color.BLACK );
		m_pTextPressed.setTypeface( Typeface.DEFAULT );
		m_pTextPressed.setAntiAlias( true );
		m_pTextPressed.setTextSize( ViewHelper.dipToPix( con, 16 ) );

		// bg position text
		m_rTextBG = new RectF();
		m_textPosX = ViewHelper.dipToPix( con, 22 );
		// m_rTextBG is still all zeros here, so this is just the 18 dip offset; setAnimations
		// later replaces it with m_textHeight plus the tallest thumbnail bottom.
		m_textPosY = (int)( m_rTextBG.top + ViewHelper.dipToPix( con, 18 ) );

		// bg for the text
		m_pTextBGSelected = new Paint();
		m_pTextBGSelected.setColor( Color.WHITE );
		m_pTextBGSelected.setAlpha( 200 );
		m_pTextBGSelected.setAntiAlias( true );

		// all thumbnails
		m_pThumbnails = new Paint();

		// init helper
		_componentTooltipInfo = new ComponentTooltipInfo();

		// needed for selection states
		this.setClickable( true );
	}

	/**
	 * Keeps the id in a plain field instead of the View id; the adapter stores the list position
	 * here and uses -1 for a tile that shows no folder yet.
	 */
	@Override
	public void setId( int id )
	{
		mId = id;
	}

	@Override
	public int getId()
	{
		return mId;
	}

	/**
	 * Frees the thumbnail and drag bitmaps when the view leaves the window; onAttachedToWindow
	 * rebuilds the thumbnail ones if the view comes back.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// recycle all bitmaps that we might have created
		if (m_thumbnails != null) {
			for ( RotatedThumbnail rt: m_thumbnails ) {
				rt.recycle();
			}
		}
		
		if (m_bDnD != null) {
			m_bDnD.recycle();
			m_bDnD = null;
		}
	}

	/**
	 * set the filename and number of pictures
	 * 
	 * @param src - name of the source folder
	 * @param children - number of children
	 */
	public void setSourceNameAndChilds(String src, final int children) {
		m_origSourceName = src;
		m_children = children;
		positionText();
	}

	/**
	 * set how many thumbnails will be shown
	 * @param number - how much
	 */
	public void setThumbnailCount(int number) {
		// Caps the count at MAX_THUMBNAILS, so asking for 5 gives 3.
		number = Math.min(number, MAX_THUMBNAILS);

		// An unchanged count keeps the existing thumbnails and animations untouched.
		if (number == m_thumbnailCount) {
			return;
		}
		
		m_thumbnailCount = number;

		// Arrays only grow, never shrink: going from 3 to 1 keeps the three old entries and only
		// m_thumbnailCount limits what is drawn. Growing replaces every entry, so earlier bitmaps
		// and animations are dropped without recycling.
		if (m_thumbnails == null || m_thumbnailCount > m_thumbnails.length) {
			m_thumbnails = new RotatedThumbnail[m_thumbnailCount];
			
			// two 2 values for every entry: x and y
			m_endPositions = new int[m_thumbnailCount * 2];

            // the animations
			m_animations = new RotTransAnimation[m_thumbnailCount];

            // working on each entry
			for (int i = 0; i < m_thumbnailCount; i++) {
				// The index i becomes the thumbnail id, and loadingThumbnailFinished uses it to
				// pick the matching animation.
				m_thumbnails[i] = new RotatedThumbnail(this, m_defaultThumbnailWidth, m_defaultThumbnailHeight, m_defaultThumbnailType, i);
				
				// create animation for each pic
				m_animations[i] = new RotTransAnimation(0,0,0,0,0,0,0,0);

				// set the duration & randomness
				m_animations[i].setDuration(500 + MathUtils.nextRandomInt(500));
				// Each thumbnail starts 0 to 499 ms late and runs 500 to 999 ms, so the pictures
				// land one after another instead of all together.
				m_animations[i].setStartOffset(MathUtils.nextRandomInt(500));

				// and drop it with overshoot
				m_animations[i].setInterpolator(new OvershootInterpolator());
			}
		}
	}

	/**
	 * Draws only thumbnails that have finished loading, then the label; while any drop-in
	 * animation is still running it invalidates again to keep the frames coming.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// only when attached to a parent and not selected
		if (getParent() == null || isSelected()) {
			return;
		}

		// set when an animation is still running
		boolean needToRedraw = false;


		// restore upon leaving the loop
		final int scOrig = canvas.save(Canvas.MATRIX_SAVE_FLAG);

		// now draw the thumbnails
		for (int i = 0, ii = 0; i < m_thumbnailCount; i++, ii += 2) {

			// this one's ready
			if (m_thumbnails[i].isLoadingFinished()) {
				
				// animation still running
				if (!m_animations[i].hasEnded()) {

					// save all canvas transformations
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					
					// tell that animation is ruuning
					needToRedraw = true;
					
					// get current transformation info
					m_animations[i].getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_transformation);
					
					// apply the transformation
					canvas.concat(m_transformation.getMatrix());
					
					// now draw the pic
					canvas.drawBitmap(m_thumbnails[i].p_bitmap.getBitmap(), m_endPositions[ii], m_endPositions[ii+1], m_pThumbnails );
					
					// and restore it
					canvas.restore();
				} else {
					
					// draw the rotated pic
					canvas.drawBitmap(m_thumbnails[i].p_bitmap.getBitmap(), m_endPositions[ii], m_endPositions[ii+1], m_pThumbnails );
				}
			}
		}
		// Restores the saved matrix, so the text is drawn without any thumbnail transform.
		canvas.restoreToCount(scOrig);

		// text finally
		if (isPressed()) {
			canvas.drawRoundRect(m_rTextBG, textBgMargin, textBgMargin, m_pTextBGSelected);
			canvas.drawText( m_sourceName, m_textPosX, m_textPosY, m_pTextPressed );
		} else {
			canvas.drawText( m_sourceName, m_textPosX, m_textPosY, m_pTextEnabled );
		}

		// tell view that one more redraw is needed
		if (needToRedraw) {
			// Schedules the next animation frame; once every animation has ended this no longer
			// fires and redrawing stops.
			invalidate();
		}
	}

	/**
	 * set all animations:
	 * starting point, drop in animation, final point
	 * 
	 * @param width - width of the view
	 * @param height - height of the view
	 */
	private void setAnimations(int width, int height) {

		// needed for moving them to the center
		int widthTotal = 0;
		// Despite the name, widthTotal holds the widest thumbnail, not the sum, because the
		// pictures are stacked on top of each other.
		int maxHeight = 0;
		
		// Assumes setThumbnailCount has already filled the arrays; with a count of 0 the loop is
		// skipped and the text sits at m_textHeight.
		for (int i = 0, ii = 0; i < m_thumbnailCount; i++, ii += 2) {

			// start pos of animation
			final Vec2DInt startPos = MathUtils.getRandomOuterPosLR(width, height);

			// random rotation
			final float rot = -22.5f + 45f * MathUtils.nextRandomFloat();

			// all animation starting point is here
			m_animations[i].set(startPos.x, 0, startPos.y, 0, rot, 0, 0, 0);

			// the rotated pic
			m_endPositions[ii] =  MathUtils.nextRandomInt(maxRandomOffset);
			// Each picture gets a random 0 to 9 dip jitter in x and y so the stack looks
			// scattered.
			m_endPositions[ii+1] =  MathUtils.nextRandomInt(maxRandomOffset);

			// first calculate the heights
			maxHeight = Math.max(maxHeight, m_endPositions[ii+1] + m_thumbnails[i].getHeight());
			
			// after this, the widths
			widthTotal = Math.max(widthTotal, m_thumbnails[i].getWidth());
		}
		
		// for drawing on canvas: now correct it according to the width
		if (m_endPositions != null) {
			// for correcting the canvas offset
			final int move = (width / 2) - (widthTotal / 2);
			// Centers the stack horizontally, e.g. a width of 300 and a widest thumbnail of 100
			// shift every x by 100.
			for (int i = 0; i < m_endPositions.length; i+=2) {
				m_endPositions[i] += move;
			}
		}

		// now correct the text position
		m_textPosY = m_textHeight + maxHeight;

        // reposition bg
        m_rTextBG.top = m_textPosY - m_textHeight - textBgMargin;
        // The highlight box spans from textBgMargin above the text top down to textBgMargin below
        // the baseline.
        m_rTextBG.bottom = m_textPosY + textBgMargin;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		// use the default width only when the layout gives an upper bound
		int w = MeasureSpec.getSize(wSpec);
		// Under AT_MOST the fixed WIDTH is used; EXACTLY and UNSPECIFIED take the spec size, which
		// can be 0 when unspecified.
		if (MeasureSpec.getMode(wSpec) == MeasureSpec.AT_MOST) {
			w = WIDTH;
		}

		// Positions are randomized once per new picture; loadingThumbnailFinished clears
		// m_measured so the next measure lays them out again. Widths of 50 px or less are skipped.
		if (!m_measured && w > 50) {
			setAnimations( w, HEIGHT );
			m_measured = true;
		}

		// let's go througth the rigmarole and fill in our identification of a view
		setMeasuredDimension( w, HEIGHT );
	}

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {

		// for the text we need to know the position, first.
		if ( params != null ) {
			// always fill the parent's width
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
		}

		super.setLayoutParams( params );
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout( changed, left, top, right, bottom );
		// The label is laid out only on the first layout; later changes come through
		// setSourceNameAndChilds.
		if (!m_layouted) {
			positionText();
			m_layouted = true;
		}
	}

	/**
	 * Runs for each finished thumbnail. Only loading mode 2 restarts that thumbnail's drop-in
	 * animation and asks for a new layout; every mode triggers a redraw.
	 */
	@Override
	public void loadingThumbnailFinished(IThumbnail tn, int loadingMode) {

		// new pic
		m_measured = false;

		// a freshly generated bitmap starts its drop-in animation
		if (loadingMode == 2) {
			
			// get id of pic
			final int id = tn.getId();
			
			// and reset + start the animation
			m_animations[id].reset();
			// tn.getId() must be an index below m_animations.length, which holds for the
			// thumbnails this view created.
			m_animations[id].startNow();
			
			// we need to recalculate the size borders
			requestLayout();
		}
		// redraw
		invalidate();
	}

	/**
	 * @return all thumbnails being drawn + under consideration
	 */
	public RotatedThumbnail[] getThumbnails() {
		return m_thumbnails;
	}

	/**
	 * put the text correctly 
	 */
	private void positionText() {

		// determine the size of the filename
		final int maxTextWidth = getMeasuredWidth() - TEXT_PADDING;

		// only if there is a maximum width for this element
		if (maxTextWidth > TEXT_PADDING) {

			// and append it at the end of the filename
			final String ending = "  (" + m_children + ")";
			// The count always stays visible, e.g. a folder with 12 pictures ends in "  (12)".
			m_sourceName = m_origSourceName + ending;

			// measure text length
			float textWidth = m_pTextEnabled.measureText( m_sourceName );

			// in order cutting the filelen
			int remove = 3;

			// while not reached the final width, recalculate text
			while ( textWidth > maxTextWidth && m_origSourceName.length() - remove >= 0 ) {

				// or shorter
				m_sourceName = m_origSourceName.substring( 0, m_origSourceName.length() - remove++ ) + "..." + ending;

				// or finally fit it
				textWidth = m_pTextEnabled.measureText( m_sourceName );
			}

			// positioning
			m_textPosX = (int)( (getMeasuredWidth() / 2) - (textWidth / 2.0f ) );

            /* also, we need the x vals from left-right for the text */
            m_rTextBG.left = m_textPosX - textBgMargin;
            m_rTextBG.right = m_textPosX + textWidth + textBgMargin;
		}
	}

	@Override
	public boolean isLoadingThumbnailsFinished() {

		// no thumbnails yet, so nothing is left to load
		if ( m_thumbnails == null ) {
			return true;
		}

		// all images must be finished
		for ( int i = 0; i < m_thumbnails.length; i++ ) {
			// Checks the whole array, including entries beyond m_thumbnailCount that remain after
			// a shrink.
			if ( !m_thumbnails[i].isLoadingFinished() ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ComponentTooltipInfo getTooltipInfo() {
		return _componentTooltipInfo;
	}

	@Override
	public void setTooltipInfo( ComponentTooltipInfo holder ) {
		_componentTooltipInfo = holder;
	}

	@Override
	public boolean isDeviceRotationAnimatable() {
		return true;
	}

	@Override
	public boolean isAdapterChangeStartAnimatable() {
		return false;
	}

	@Override
	public boolean isAdapterChangeEndAnimatable() {
		return true;
	}
	
	@Override
	public Animation getAnimDeviceRotation( int oldDeviceAngle, int newParentWidth, int newParentHeight, int parentScrollY ) {
		return null;
	}

	@Override
	public Animation getAdapterChangeStartAnimation( int parentWidth, int parentHeight ) {
		return null;
	}

	@Override
	public Animation getAdapterChangeEndAnimation( int parentWidth, int parentHeight ) {
		return null;
	}

	// recreate recycled thumbnail bitmaps when attached again
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (m_thumbnails != null) {
			for (RotatedThumbnail rt : m_thumbnails) {
				rt.recreateIfNeeded();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// not our problem
		return false;
	}

	@Override
	public void drawDnD(Canvas canvas) {
		final int scOrig = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		for (int i = 0; i < m_thumbnailCount; i++) {
			// and draw their matrix
			if (m_thumbnails[i].isLoadingFinished()) {
				// Draws every loaded thumbnail at the origin without rotation or jitter, inside
				// the box given by getDnDWidth and getDnDHeight.
				canvas.drawBitmap( m_thumbnails[i].p_bitmap.getBitmap(), 0, 0, null);
			}
		}
		canvas.restoreToCount(scOrig);
	}

	@Override
	public int getDnDWidth() {
		int width = 0;
		for (int i = 0; i < m_thumbnailCount; i++) {
				width = Math.max(width, m_thumbnails[i].getWidth());
		}
		return width;
	}

	@Override
	public int getDnDHeight() {
		int height = 0;
		for (int i = 0; i < m_thumbnailCount; i++) {
				height = Math.max(height, m_thumbnails[i].getHeight());
		}
		return height;
	}
}
