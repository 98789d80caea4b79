/*
 * Provides a custom action bar: a view group that implements the IActionBar calls itself, holding
 * a title, home icons and menu item views, and measuring and placing them by one of several
 * ActionbarPosition layouts. Menu Items become ImageViews in itemtoView, and
 * addViews(PositionInside, View...) then files each view into the before, after or center slot or
 * into the general views list, and adds it as a child. onMeasure sizes every group to mBtnSize
 * times that group's multiplier, and onLayout then places the groups according to mPosition.
 * onDraw fills the rectangle computed in onLayout when background drawing is on. The lock object
 * is shared between the posted addViews(Item...) and the measuring of the general list.
 */
package de.brilaro.athentech.perfectlyclear.uis.image.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;
import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.utils.UtilsOptionMenu.IDropDownMenu;
import de.brilaro.athentech.perfectlyclear.ui.utils.UtilsOptionMenu.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab, logo, custom-view and display-option calls of IActionBar are accepted here but do nothing
 * or return null or zero; only the title, home icons, navigation callbacks and item views have
 * behaviour.
 */
public class GenericActionBar extends ViewGroupDestroyable implements IActionBar {

    private static final String TAG = GenericActionBar.class.getSimpleName();
    protected ActivityPerfectlyClear mContext;
    protected UIController mController;
    /**
     * Base edge length of a square button in pixels, equal to the bar height from the constructor.
     * Each group's measure spec multiplies it by that group's own multiplier.
     */
    private int mBtnSize;
    /**
     * Stays null until a view is added with PositionInside.center. A later center view replaces
     * this reference, but the earlier view remains a child.
     */
    private View centerView = null;
    private List<View> beforeCenterView = new ArrayList<View>();
    private List<View>   afterCenterView   = new ArrayList<View>();
    /**
     * Multiplier for the general views list and the home icons. For example, if mBtnSize is 156
     * pixels and a multiplier is 0.5, each view in that group is measured at exactly 78 by 78.
     */
    private float        mButtonSizeMulti  = 1;
    private float        mButtonSizeBeforeMulti  = 1;
    private float        mButtonSizeCenterMutli  = 1;
    private float        mButtonSizeAfterMulti  = 1;
    /**
     * Filled in onLayout and drawn in onDraw. In the Top layout its bottom is cut to mBtnSize, and
     * in the Left layout its right edge becomes two paddings plus mBtnSize.
     */
    private Rect         mBackgroundRect   = new Rect();
    private Paint        paint             = new Paint();
    /**
     * Background colour that touchlistener gives a pressed item on ACTION_DOWN.
     */
    private int          mItemFocusColor   = 0xFF7F858B;
    /**
     * Copied into paint by the constructor and by setBackgroundColor. It only shows while
     * mDrawBackgound is true.
     */
    private int          mBackgoundColor   = 0x8F000000;
    /**
     * Drawables for mHomeSideIcon, mHomeIcon and mHomeUpSideIcon, respectively.
     */
    private int          homeiconHalf      = R.drawable.actionbar_hamburger;
    private int          homeiconFull      = R.drawable.hamburger_full;
    private int          homeiconUp        = R.drawable.photopicker_arrow;
    private boolean      isFullHomeIcon    = false;
    private boolean      mDrawBackgound    = false;
    /**
     * Read by onMeasure and onLayout. The side icon and the main home icon are only measured and
     * placed while these flags are set.
     */
    private boolean      mShowHomeSideIcon;
    private boolean      mShowHomeIcon;
    private SpinnerAdapter mSpinnerAdapter;
    private ActionBar.OnNavigationListener mNavigationListener;
    /**
     * Recorded by setSelectedNavigationItem and returned by getSelectedNavigationIndex. Nothing
     * else in this class reads it.
     */
    private int          mSelectedNavigationItemIndex  = 0;
    /**
     * When set, a click on mHomeIcon goes to this listener instead of the default side-menu
     * behaviour.
     */
    private HomeButtonListener homeButtonListener             = null;
	/**
	 * When true, hide() leaves mHomeIcon visible.
	 */
	private boolean      mNeverHideHomeIcon = false;
	private Object lock = new String("lock");

    /**
     * Callback that replaces the default action of the main home icon when it is registered
     * through setHomeButtonListener.
     */
    public interface HomeButtonListener {
        public void homeButtonTouched();

    }

    /**
     * none sends a view to the general list. before, after and center are only placed by the
     * Bottom_Three_Area and Right_Three_Area layouts.
     */
    public enum PositionInside {
        none, before, after, center
    };

    /**
     * Position of the actionbar
     */
    public enum ActionbarPosition {
        /**
         * Left, Top, Bottom and Left_Home_Bottom place the general views list. The two three-area
         * layouts place the before, after and center slots, and from the general list they lay out
         * only drop-down menus.
         */
        Bottom, Top, Left, Bottom_Three_Area, Right_Three_Area, Left_Home_Bottom,
    };

    @Override
    public int getActionBarHeight(){
    	// Fixed in the constructor at 52dp converted to pixels; it is not changed anywhere else.
    	return mActionBarHeight;
    }
    
    public void setNeverHideHomeIcon(boolean value){
    	mNeverHideHomeIcon = value;
    }
    
    @Override
    public void hide() {
        // Goes over every child, including the title and all the icons, and sets each one to GONE.
        // The only exception is mHomeIcon, and only while mNeverHideHomeIcon is set.
        for (int i = 0; i < getChildCount(); i++) {
        	if(!mNeverHideHomeIcon || !getChildAt(i).equals(mHomeIcon)){
        		getChildAt(i).setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Overridden only to delegate. Child visibility is handled separately by show() and hide().
     */
    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
    }

    @Override
    public boolean isShowing() {
        // Judges visibility by the first entry of the general views list, not by this view's own
        // visibility. This needs at least one view in that list, otherwise get(0) throws.
        return views.get(0).getVisibility() == View.VISIBLE;
    }

    @Override
    public void setIcon(int resId) {
    	// Replaces the homeiconFull drawable that the constructor set on the main home icon.
    	mHomeIcon.setImageResource(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
    	mHomeIcon.setImageDrawable(icon);
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter, ActionBar.OnNavigationListener callback) {
        // Only stored here. The bar draws no list from them; setSelectedNavigationItem and
        // getNavigationItemCount are the only readers.
        mSpinnerAdapter = adapter;
        mNavigationListener = callback;
    }

    @Override
    public void setSelectedNavigationItem(int position) {
         // The index is stored even when no listener is registered. When a listener exists, it
         // receives the position and the adapter's id for it, so the adapter given together with
         // the listener must be non-null.
         mSelectedNavigationItemIndex = position;
        if (mNavigationListener != null) {
            mNavigationListener.onNavigationItemSelected(position, mSpinnerAdapter.getItemId(position));
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes an empty string, so the TextView shows nothing instead of receiving
        // null.
        CharSequence title2 = title == null ? "" : title;
        mTitleTextView.setText(title2);
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the resource through the activity and then applies the same null handling as
        // setTitle(CharSequence).
        setTitle(mContext.getString(resId));
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        // onLayout also reads this flag: while up is enabled, mHomeSideIcon is not laid out, so
        // the two icons at x 0 do not both get placed.
        mIsDisplayHomeAsUpEnabled = showHomeAsUp;
        int visibility = !showHomeAsUp ? View.GONE : View.VISIBLE;
        mHomeUpSideIcon.setVisibility(visibility);
    }
    
    @Override
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        int visibility = !showTitle ? View.GONE : View.VISIBLE;
        mTitleTextView.setVisibility(visibility);
    }

    @Override
    @Nullable
    public CharSequence getTitle() {
        return mTitleTextView.getText();
    }

    @Override
    @Nullable
    public CharSequence getSubtitle() {
        // Subtitles are not supported; setSubtitle ignores its argument.
        return null;
    }

    @Override
    public void show() {
        // Sets every child to VISIBLE, including item views that itemtoView hid because they had
        // no selector.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBackgroundColor(int colorFromInts) {
    	// Only exact opaque white switches the title to black so it stays readable. Any other
    	// colour leaves the title colour as it is, and an earlier black is not reset to white.
    	mBackgoundColor = colorFromInts;
        paint.setColor(colorFromInts);
        if(mBackgoundColor == 0xffffffff){
        	mTitleTextView.setTextColor(0xff000000);
        }
    }

    /**
     * General list of views added with PositionInside.none, including drop-down menus. The layouts
     * go through it from the end, so the last view added is placed first.
     */
    private ArrayList<View> views;
    /**
     * Defaults to Top in the constructor. Only setActionbarPosition registers the bar with the
     * controller.
     */
    private ActionbarPosition mPosition;
    /**
     * 8dp in pixels. It is the inset of the home icon and replaces every zero-padding side of a
     * non-menu item view.
     */
    private int padding;
    private View.OnTouchListener touchlistener;
    private ImageView mHomeUpSideIcon;
    private ImageView mHomeIcon;
    private ImageView mHomeSideIcon;
    private TextView mTitleTextView;
    private int mActionBarHeight;
	private boolean mIsDisplayHomeAsUpEnabled;

    /**
     * The height and padding are computed first because the title text size and mBtnSize are
     * derived from them. The title, main home icon and side icon are then added as children in
     * that order.
     */
    public GenericActionBar(final UIController uiController) {
        super(uiController.getContext());
        mController = uiController;
        mContext = mController.getContext();
        views = new ArrayList<View>();

        mActionBarHeight = UIProperties.dipToPix(52);
        padding = UIProperties.dipToPix(8);

        mBtnSize = mActionBarHeight;

        mTitleTextView = new TextView(mContext);
        // Text size is a third of the bar height in pixels with integer division; for example, a
        // 156-pixel bar gives a 52-pixel text.
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActionBarHeight / 3);
        mTitleTextView.setTextColor(0xFFFFFFFF);
        mTitleTextView.setGravity(Gravity.CENTER);
        addView(mTitleTextView);

        mPosition = ActionbarPosition.Top;

        mHomeIcon = new ImageView(uiController.getContext());
        mHomeIcon.setImageDrawable(uiController.getContext().getResources().getDrawable(homeiconFull));
        mHomeIcon.setPadding(padding, padding, padding, padding);
        // A registered HomeButtonListener takes precedence. Without one, the side menu opens only
        // when the bar is at the Top position.
        mHomeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(homeButtonListener!=null)
                    homeButtonListener.homeButtonTouched();
                else {
                    if (mPosition == ActionbarPosition.Top)
                        mController.getStandardActionbarConfigurator().openSidemenu();
                }
            }
        });
        addView(mHomeIcon);

        mHomeSideIcon = new ImageView(mContext);
        mHomeSideIcon.setImageDrawable(mContext.getResources().getDrawable(homeiconHalf));
        mHomeSideIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mController.getStandardActionbarConfigurator().openSidemenu();
            }
        });
        addView(mHomeSideIcon);

        mHomeUpSideIcon = new ImageView(mContext);
        mHomeUpSideIcon.setImageDrawable(mContext.getResources().getDrawable(homeiconUp));
        mHomeUpSideIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mController.getStandardActionbarConfigurator().openSidemenu();
            }
        });

        // setWillNotDraw(false) is needed because a view group skips onDraw by default, so the
        // background rectangle would never be painted.
        paint.setColor(mBackgoundColor);
        paint.setStrokeWidth(0);
        this.setWillNotDraw(false);
        // Highlights a pressed item and clears the highlight on up, cancel or hover exit. It
        // returns false so the click and long-click listeners still receive the event.
        touchlistener = new View.OnTouchListener() {

            @Override
            @SuppressWarnings("deprecation")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(mItemFocusColor);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_UP:
                	v.setBackgroundColor(0x0);
                    break;
                }
                return false;
            }
        };
        // Starts with the up icon GONE and its flag cleared.
        this.setDisplayHomeAsUpEnabled(false);
    }

    public void showHomeIcon(boolean show) {
        // In direct photo mode the main home icon stays off whatever the argument is. The side
        // icon and the up state are reset every time this is called.
        mShowHomeIcon = show && !mController.isDirectPhotoMode();

        mShowHomeSideIcon = false;
        this.setDisplayHomeAsUpEnabled(false);

    }

    public void showHomeIcon(boolean home_side, boolean home_up_side) {
        // Sets both flags directly and leaves the up state unchanged. Note that home_up_side
        // controls the main home icon, mShowHomeIcon.
        mShowHomeSideIcon = home_side;
        mShowHomeIcon = home_up_side;
    }

    public void drawBackground(boolean drawing) {
        // Only stores the flag. The rectangle appears on the next onDraw, because this method does
        // not request a redraw.
        mDrawBackgound = drawing;
    }

    public void setActionbarPosition(ActionbarPosition position) {
        // Only the Top position registers this bar with the controller as its action bar.
        mPosition = position;
        if(mPosition == ActionbarPosition.Top)
        mController.setActionBar(this);
    }

    /**
     * Creates the image view for a menu item
     */
    private View itemtoView(final Item item) {
        ImageView imageView = new ImageView(mController.getContext());
        // The item id becomes the view id so the click handler can pass it back through
        // view.getId().
        imageView.setId(item.getId());
        // -1 means the item has no image, so the view is left without a drawable.
        if (item.getImageResId() != -1) {
            imageView.setImageResource(item.getImageResId());
        }
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                item.handle(view.getId());
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // A long click shows the item's label as a short toast and returns true, which
                // consumes the event so no click follows it.
                Toast.makeText(
                        mController.getContext(),
                        mController.getContext().getString(
                                item.getStringId()),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // An item without a selector still becomes a child, but it is hidden and not clickable
        // until show() makes it visible.
        if (item.getSelector() == null) {
            imageView.setClickable(false);
            imageView.setVisibility(View.GONE);
        }

        // The item's drop-down menu, if it has one, is anchored to this image view and added as a
        // further child.
        addMenu(item.getDropDownMenu(), imageView);
        return imageView;
    }

    public void addViews(final PositionInside position, final Item... items) {
       // Runs directly on the calling thread, with no lock and no posting, unlike
       // addViews(Item...).
       this.addItems(position, items);

    }

    /**
     * Items are added under the lock on the main thread: at once when called there, else posted
     * to it, as views are only added there.
     */
    public void addViews(final Item... items) {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
				synchronized (lock) {
					addItems(items);
				}

            }
        });

    }

    /**
     * Null items are skipped here, and each remaining item goes to the general list.
     */
    public void addItems(final Item... items) {
        for (final Item item : items) {
            if (item != null)
                this.addViews(PositionInside.none, itemtoView(item));
        }
    }

    public void addItems(final PositionInside position, final Item... items) {
        for (final Item item : items) {
                this.addViews(position, itemtoView(item));
        }
    }

    public void addViews(final View... views) {
        addViews(PositionInside.none, views);
    }

    public void addViews(final List<View> views) {
    	// Copies the list into an array of the same size and places the views in the general list.
    	addViews(views.toArray(new View[views.size()]));
    }

    /**
     * A null menu is ignored. The anchor is set before the menu is added, so the menu already
     * knows its anchor when it is laid out.
     */
    private void addMenu(final DropDownMenu dropMenu, final View anker) {
        if (dropMenu == null)
            return;
        dropMenu.setAnker(anker);
        // Goes through PositionInside.none into the general list, where the layouts give drop-down
        // menus the controller's full area.
        addViews(dropMenu);
    }

    @Override
    public ArrayList<View> getViews() {
        return views;
    }

    @Override
    public void removeAllViews() {
        // Clears only the general list; the before, after and center references are kept. super
        // also removes the title and the home icons as children.
        views.clear();
        super.removeAllViews();
    }

    @Override
    public void removeView(final View view) {
        views.remove(view);
        super.removeView(view);
    }

    public void addViews(final PositionInside pos, final View... view) {
        // Null views and views already in the general list are skipped. The duplicate check only
        // looks at the general list.
        if (view != null) {
            for (final View v : view) {
                if (!views.contains(v) && v != null) {
                    // Drop-down menus get no highlight and no padding change. For other views,
                    // each zero side becomes padding: with padding 24, a padding of (0, 4, 0, 0)
                    // becomes (24, 4, 24, 24).
                    if (!(v instanceof DropDownMenu)) {
                        v.setOnTouchListener(touchlistener);
                        int top = 0, right = 0, left = 0, bottom = 0;
                        top = v.getPaddingTop() == 0 ? padding : v.getPaddingTop();
                        right = v.getPaddingRight() == 0 ? padding : v.getPaddingRight();
                        left = v.getPaddingLeft() == 0 ? padding : v.getPaddingLeft();
                        bottom = v.getPaddingBottom() == 0 ? padding : v.getPaddingBottom();
                        v.setPadding(left, top, right, bottom);
                    }
                    switch (pos) {
                    case before:
                        beforeCenterView.add(v);
                        break;
                    case after:
                        afterCenterView.add(v);
                        break;
                    case center:
                        centerView = v;
                        break;
                    default:
                        views.add(v);
                        break;
                    }
                    // Every accepted view becomes a child, whatever slot it was filed in.
                    addView(v);
                    // A view that carries its own drop-down menu has that menu anchored to it and
                    // added too.
                    if (v instanceof IDropDownMenu)
                        addMenu(((IDropDownMenu) v).getDropDownMenu(), v);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mBackgroundRect.left = left;
        mBackgroundRect.top = top;
        mBackgroundRect.right = right;
        mBackgroundRect.bottom = bottom;

        View child;
        // Sum of the sizes of the children already placed along the current edge.
        int offset = 0;
        switch (mPosition) {
        // Stacks the general views upward from the bottom edge, so the last one added sits lowest.
        // With two 156-pixel views A and B, B spans bottom-156 to bottom and A spans bottom-312 to
        // bottom-156. Drop-down menus cover the controller's whole area.
        case Left:

            mBackgroundRect.right = padding + padding + mBtnSize;
            for (int i = views.size() - 1; i >= 0; i--) {
                child = views.get(i);
                if (child instanceof DropDownMenu)
                    child.layout(0, 0, mController.getWidth(), mController
                            .getHeight());
                else {
                    child.layout(0, bottom - offset - child.getMeasuredHeight(),
                            child.getMeasuredWidth(), bottom - offset);
                    offset += child.getMeasuredHeight();
                }
            }
            break;
        case Bottom:
        	// Lines up the general views right to left along the bottom edge, so the last one
        	// added is rightmost. This case has no drop-down menu branch, so a menu is placed at
        	// its measured size.
        	for(int i = views.size() - 1; i >= 0; i--){
        		child = views.get(i);
        		child.layout(right - child.getMeasuredWidth() - offset, bottom - child.getMeasuredHeight(), right - offset, bottom);
        		offset += child.getMeasuredWidth();
        	}
        	break;
        case Bottom_Three_Area:
            // Before views run from the left edge rightward with the last one added leftmost;
            // after views run from the right edge leftward with the last one added rightmost. The
            // center view is centred on right/2: with right 1080 and a width of 156, it spans 462
            // to 618.
            for (int i = beforeCenterView.size() - 1; i >= 0; i--) {
                child = beforeCenterView.get(i);
                child.layout(left + offset, bottom - child.getMeasuredHeight(), left
                        + child.getMeasuredWidth() + offset, bottom);
                offset += child.getMeasuredWidth();
            }
            offset = 0;
            for (int i = afterCenterView.size() - 1; i >= 0; i--) {
                child = afterCenterView.get(i);
                child.layout(right - child.getMeasuredWidth() - offset, bottom
                        - child.getMeasuredHeight(), right - offset, bottom);
                offset += child.getMeasuredWidth();
            }

            centerView.layout(right / 2 - centerView.getMeasuredWidth() / 2, bottom
                    - centerView.getMeasuredHeight(), right / 2 + centerView.getMeasuredWidth() / 2, bottom);
            offset = centerView.getMeasuredHeight();
            // Of the general list, only drop-down menus are placed in this layout.
            for (int i = views.size() - 1; i >= 0; i--) {
                child = views.get(i);
                if (child instanceof DropDownMenu) {
                    child.layout(0, 0, mController.getWidth(), mController.getHeight());
                }
            }
            break;
        case Right_Three_Area:
            // Along the right edge, before views stack up from the bottom and after views stack
            // down from the top. The center view is centred on bottom/2. The Log lines print the
            // computed rectangles.
            for (int i = beforeCenterView.size() - 1; i >= 0; i--) {
                child = beforeCenterView.get(i);
                child.layout(right - child.getMeasuredWidth(), bottom - child.getMeasuredHeight() - offset, right, bottom - offset);
                Log.d("generic", "beforeCenterView "+(right - child.getMeasuredWidth())+","+(bottom - child.getMeasuredHeight() - offset) + ", " + right + ", " + (bottom - offset));
                offset += child.getMeasuredHeight();
            }
            offset = 0;
            for (int i = afterCenterView.size() - 1; i >= 0; i--) {
                child = afterCenterView.get(i);
                child.layout(right - child.getMeasuredWidth(), top + offset, right, top + child.getMeasuredHeight() + offset);
                Log.d("generic", "afterCenterView "+(right - child.getMeasuredWidth())+","+(top + child.getMeasuredHeight() + offset) + ", " + right + ", " + (top + offset));
                offset += child.getMeasuredHeight();
            }

            centerView.layout(right - centerView.getMeasuredWidth(), bottom / 2 - centerView.getMeasuredHeight()/2, right, bottom / 2 + centerView.getMeasuredHeight()/2);
            Log.d("generic", "centerView "+(right - centerView.getMeasuredWidth())+","+(bottom / 2 - centerView.getMeasuredHeight()/2) + ", " + right + ", " + (bottom / 2 + centerView.getMeasuredHeight()/2));
            offset = centerView.getMeasuredHeight();
            for (int i = views.size() - 1; i >= 0; i--) {
                child = views.get(i);
                if (child instanceof DropDownMenu) {
                    child.layout(0, 0, mController.getWidth(), mController.getHeight());
                }
            }
            break;
        case Left_Home_Bottom:
        	// Stacks the general views downward from the top-left corner, so the first one added
        	// is on top. The home icon is pinned to the bottom-left of the controller: with a
        	// height of 1920 and an icon of 156, it spans 1764 to 1920.
        	for (int i = views.size() - 1; i >= 0; i--) {
        		child = views.get(i);

        		if(child instanceof DropDownMenu){
        			child.layout(0, 0, mController.getWidth(), mController.getHeight());
        		}else{
        			child.layout(left, top + offset, child.getMeasuredWidth() + left, child.getMeasuredHeight() + top + offset);
        			Log.d("generic", "views "+(right - child.getMeasuredWidth())+","+(child.getMeasuredHeight() + top + offset) + ", " + right + ", " + (top + offset));
        			offset += child.getMeasuredHeight();
        		}
        	}
        	int t = mController.getHeight() - mHomeIcon.getMeasuredHeight();
        	int r = mHomeIcon.getMeasuredWidth();
        	int b = t + mHomeIcon.getMeasuredHeight();
        	mHomeIcon.layout(0, t, r, b);
        	break;
        case Top:
            // The background covers only one button height. The general views run right to left
            // from the right edge, so the last one added is rightmost.
            mBackgroundRect.bottom = mBtnSize;
            int start = right;

            for (int i = views.size() - 1; i >= 0; i--) {
                child = views.get(i);
                if (child instanceof DropDownMenu)
                    child.layout(0, 0, mController.getWidth(), mController
                            .getHeight());
                else {
                    child.layout(start - child.getMeasuredWidth() - offset, 0,
                            right - offset, child.getMeasuredHeight());
                    offset += child.getMeasuredWidth();
                }
            }
            // All three home icons are placed at x 0 and overlap. The up and side icons are
            // measured at half a button and start half their own height down: a 78-pixel icon
            // spans 39 to 117.
            if (mShowHomeIcon)
                mHomeIcon.layout(0, 0, mHomeIcon.getMeasuredWidth(), mHomeIcon.getMeasuredHeight());
            mHomeUpSideIcon.layout(0, mHomeUpSideIcon.getMeasuredHeight() / 2, mHomeUpSideIcon
                    .getMeasuredWidth(), mHomeUpSideIcon.getMeasuredHeight() / 2
                    + mHomeUpSideIcon.getMeasuredHeight());
            if (mShowHomeSideIcon && !mIsDisplayHomeAsUpEnabled)
                mHomeSideIcon.layout(0, mHomeSideIcon.getMeasuredHeight() / 2, mHomeSideIcon
                        .getMeasuredWidth(), mHomeSideIcon.getMeasuredHeight() / 2
                        + mHomeSideIcon.getMeasuredHeight());

            
            // The title is centred on right/2 and on half the bar height. For example, with right
            // 1080 and a title 300 wide, it spans 390 to 690.
            mTitleTextView.layout(right / 2 - mTitleTextView.getMeasuredWidth() / 2, getActionBarHeight() / 2
                            - mTitleTextView.getMeasuredHeight() / 2,
                    right / 2 + mTitleTextView.getMeasuredWidth() / 2,
                    getActionBarHeight() / 2 + mTitleTextView.getMeasuredHeight() / 2);
            break;
        default:
            break;

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is painted here, before the children are drawn, so it lies behind them.
        if (mDrawBackgound) {
            canvas.drawRect(mBackgroundRect, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the parent's sizes as they are, whatever the spec mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every non-menu child gets an exact square spec. For example, mBtnSize 156 with
        // multiplier 1 gives 156 by 156.
        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()), View.MeasureSpec.EXACTLY);

        // Holds the same lock as addViews(Item...), so the general list is not changed while it
        // is iterated here.
        synchronized (lock) {
			if (views != null) {
				for (final View v : views) {
					if (v instanceof DropDownMenu) {
						// Drop-down menus get the parent's own specs, so they can be as large as
						// the bar.
						v.measure(widthMeasureSpec, heightMeasureSpec);
					} else {
						v.measure(widthSpec, heightSpec);
					}
				}
			}
		}

        if (beforeCenterView != null) {
            // Before, after and center views each use their own multiplier on mBtnSize.
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeBeforeMulti()), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeBeforeMulti()), View.MeasureSpec.EXACTLY);

            for (final View v : beforeCenterView)
                v.measure(widthSpec, heightSpec);
        }

        if (afterCenterView != null) {
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeAfterMulti()), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeAfterMulti()), View.MeasureSpec.EXACTLY);

            for (final View v : afterCenterView)
                v.measure(widthSpec, heightSpec);
        }

        if (centerView != null) {
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeCenterMutli()), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeCenterMutli()), View.MeasureSpec.EXACTLY);

            centerView.measure(widthSpec, heightSpec);

        }

        // The side and up icons get half the button size; the cast happens before the division, so
        // 156 gives 78.
        widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()) / 2,
                View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()) / 2,
                View.MeasureSpec.EXACTLY);

        // The side icon is measured only while it is shown, but the up icon is always measured.
        if (mShowHomeSideIcon)
            mHomeSideIcon.measure(widthSpec, heightSpec);
        mHomeUpSideIcon.measure(widthSpec, heightSpec);

        if (mShowHomeIcon) {
            widthSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec((int) (mBtnSize * getButtonSizeMulti()), View.MeasureSpec.EXACTLY);
            mHomeIcon.measure(widthSpec, heightSpec);
        }
        // Only the Top layout measures the title, at most the full width and exactly the bar
        // height.
        if (mPosition == ActionbarPosition.Top) {

            widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            heightSpec = View.MeasureSpec.makeMeasureSpec(getActionBarHeight(), View.MeasureSpec.EXACTLY);

            mTitleTextView.measure(widthSpec, heightSpec);
        }
    }

    /**
     * Passing null restores the default home click, which opens the side menu at the Top position.
     */
    public void setHomeButtonListener(HomeButtonListener mHomeButtonListener) {

        this.homeButtonListener = mHomeButtonListener;

    }

    /**
     * None of the multiplier setters requests a layout; a new value takes effect on the next
     * measure pass.
     */
    public float getButtonSizeMulti() {
        return mButtonSizeMulti;
    }

    public void setButtonSizeMulti(float mButtonSizeMulti) {
        this.mButtonSizeMulti = mButtonSizeMulti;
    }

    public float getButtonSizeBeforeMulti() {
        return mButtonSizeBeforeMulti;
    }

    public void setButtonSizeBeforeMulti(float mButtonSizeBeforeMulti) {
        this.mButtonSizeBeforeMulti = mButtonSizeBeforeMulti;
    }

    public float getButtonSizeCenterMutli() {
        return mButtonSizeCenterMutli;
    }

    public void setButtonSizeCenterMutli(float mButtonSizeCenterMutli) {
        this.mButtonSizeCenterMutli = mButtonSizeCenterMutli;
    }

    public float getButtonSizeAfterMulti() {
        return mButtonSizeAfterMulti;
    }

    public void setButtonSizeAfterMulti(float mButtonSizeAfterMulti) {
        this.mButtonSizeAfterMulti = mButtonSizeAfterMulti;
    }

	/**
	 * The tab methods below are empty, and the matching getters return null or zero.
	 */
	@Override
	public void addOnMenuVisibilityListener(
			ActionBar.OnMenuVisibilityListener listener) {
		
	}

	@Override
	public void addTab(ActionBar.Tab tab) {
		
	}

	@Override
	public void addTab(ActionBar.Tab tab, boolean setSelected) {
		
	}

	@Override
	public void addTab(ActionBar.Tab tab, int position) {
		
	}

	@Override
	public void addTab(ActionBar.Tab tab, int position, boolean setSelected) {
		
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public int getDisplayOptions() {
		return 0;
	}

	@Override
	public int getNavigationMode() {
		return 0;
	}

	@Override
	@Nullable
	public ActionBar.Tab getSelectedTab() {
		return null;
	}

	@Override
	public ActionBar.Tab getTabAt(int index) {
		return null;
	}

	@Override
	public int getTabCount() {
		return 0;
	}

	@Override
	public ActionBar.Tab newTab() {
		return null;
	}

	@Override
	public void removeAllTabs() {
		
	}

	@Override
	public void removeOnMenuVisibilityListener(
			ActionBar.OnMenuVisibilityListener listener) {
		
	}

	@Override
	public void removeTab(ActionBar.Tab tab) {
		
	}

	@Override
	public void removeTabAt(int position) {
		
	}

	@Override
	public void selectTab(ActionBar.Tab tab) {
		
	}

	@Override
	public void setCustomView(int resId) {
		
	}

	@Override
	public void setCustomView(View view) {
		
	}

	@Override
	public void setCustomView(View view, ActionBar.LayoutParams layoutParams) {
		
	}

	@Override
	public void setDisplayOptions(int options) {
		
	}

	@Override
	public void setDisplayOptions(int options, int mask) {
		
	}

	@Override
	public void setDisplayShowCustomEnabled(boolean showCustom) {
		
	}

	@Override
	public void setDisplayShowHomeEnabled(boolean showHome) {
		
	}

	@Override
	public void setDisplayUseLogoEnabled(boolean useLogo) {
		
	}

	@Override
	public void setLogo(int resId) {
		
	}

	@Override
	public void setLogo(Drawable logo) {
		
	}

	@Override
	public void setNavigationMode(int mode) {
		
	}

	@Override	
	public int getSelectedNavigationIndex() {
		return mSelectedNavigationItemIndex;
	}

	@Override
	public int getNavigationItemCount() {
		// Count comes from the adapter set by setListNavigationCallbacks, or 0 when no adapter is
		// set.
		if(mSpinnerAdapter!=null){
			return mSpinnerAdapter.getCount();
		}
		return 0;
	}
	

	/**
	 * Ignored; getSubtitle always returns null.
	 */
	@Override
	public void setSubtitle(@Nullable CharSequence subtitle) {
		
		
	}

	@Override
	public void setSubtitle(int resId) {
		
	}

}
