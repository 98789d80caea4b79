/*
 * Shows one view at a time from a registered list and animates switching between them. switchView
 * slides the current view up out of sight. When that close animation ends, a posted runnable
 * detaches the view and hands m_nextSwitchView to setSwitchView. setSwitchView attaches the new
 * view and slides it in from above. switchViewFast skips the close animation. m_isChanging is set
 * while a switch runs, so switchView ignores new requests until setSwitchView clears the flag.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.lib.view.animation.TranslateAnimation;

import java.util.ArrayList;

/**
 * The registered views live in m_switchViews, but only the current one is attached as a child;
 * onLayout stacks attached children vertically.
 */
public class ViewSwitcher extends ViewGroup {
	public interface ViewSwitcherListener {
		
		/**
		 * Called at the end of setSwitchView, after the new view is attached; oldView is null on
		 * the first switch.
		 */
		public void onViewSwitched(View oldView, View newView);
		
	}
	
	/**
	 * Durations, in milliseconds, of the close and open TranslateAnimations.
	 */
	private static final int			CLOSE_DURATION	= 500;
	private static final int			OPEN_DURATION	= 500;
	private TranslateAnimation			m_animClose;
	private TranslateAnimation			m_animOpen;
	
	/**
	 * Set true when a switch starts and cleared only in setSwitchView, so a request made during a
	 * close animation is dropped.
	 */
	private boolean						m_isChanging	= false;
	
	private int							mGravity		= Gravity.NO_GRAVITY;
	
	private View						m_currentSwitchView;
	/**
	 * Target of a running close animation, read by the runnable posted from m_animClose's end
	 * callback.
	 */
	private View						m_nextSwitchView;
	
	private ViewSwitcherListener		m_listener;
	
	/**
	 * While true, the next onMeasure also measures every non-current registered view, so their
	 * heights are known before they are first shown.
	 */
	private boolean						m_firstMeasurePass;
	
	private ArrayList<View>				m_switchViews;
	/**
	 * Position of m_currentSwitchView in m_switchViews, recomputed by setSwitchView.
	 */
	private int							m_indexOfCurrentView;
	
	protected final int getIndexOfCurrentSwitchView() {
		return m_indexOfCurrentView;
	}
	
	protected void setClickable(int indexOfView, boolean clickable) {
		m_switchViews.get(indexOfView).setClickable(clickable);
	}
	
	public ViewSwitcher(Context ctx) {
		super(ctx);
		
		m_firstMeasurePass = true;
		
		m_switchViews = new ArrayList<View>();
		
		// Offsets are placeholders; each switch sets the real deltas with set() before starting
		// the animation.
		m_animClose = new TranslateAnimation(0, 0, 0, 0);
		m_animClose.setDuration(CLOSE_DURATION);
		m_animClose.setInterpolator(new AnticipateInterpolator());
		m_animClose.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				// The detach and switch are posted, so the hierarchy changes on a later pass of
				// the message loop rather than inside the animation callback.
				post(new Runnable() {
					public void run() {
						detachViewFromParent(m_currentSwitchView);
						setSwitchView(m_nextSwitchView);
						m_nextSwitchView = null;
					}
				});
			}
		});
		
		m_animOpen = new TranslateAnimation(0, 0, 0, 0);
		m_animOpen.setDuration(OPEN_DURATION);
		m_animOpen.setInterpolator(new OvershootInterpolator());
		m_animOpen.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				// Restores touch on the current view; switchView made the outgoing view
				// unclickable, and it is clickable again when it is shown later.
				setClickable(m_indexOfCurrentView, true);
			}
		});
		
		// A 1x1 floor keeps onMeasure from reporting a zero size when no child is attached.
		setMinimumHeight(1);
		setMinimumWidth(1);
	}
	
	public ViewSwitcher(Context ctx, View... switchViews) {
		this(ctx);
		
		if (switchViews != null) {
			int count = switchViews.length;
			for (int i = 0; i < count; i++) {
				addSwitchView(switchViews[i]);
			}
			if (count > 0) {
				// The first view is shown directly, with no close animation.
				setSwitchView(switchViews[0]);
			}
		}
	}
	
	protected void removeSwitchViews() {
		m_currentSwitchView = null;
		m_nextSwitchView = null;
		m_switchViews.clear();
		detachAllViewsFromParent();
		removeAllViewsInLayout();
		removeAllViews();
		
		requestLayout();
		invalidate();
	}
	
	protected void addSwitchView(View switchView) {
		// Rejecting null keeps indexOf in setSwitchView from matching a null entry.
		if (switchView == null) throw new IllegalStateException("SwitchView can't be null!");
		
		m_switchViews.add(switchView);
	}
	
	public void setGravity(int gravity) {
		mGravity = gravity;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (m_currentSwitchView != null) {
			int top = getPaddingTop();
			int left = getPaddingLeft();
			
			// Children are placed only when the bounds changed or the current view requested
			// layout.
			if (changed || m_currentSwitchView.isLayoutRequested()) {
				int cc = getChildCount();
				for (int i = 0; i < cc; i++) {
					View child = getChildAt(i);
					if (child.getVisibility() != GONE) {
						MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
						
						// Centered example: height 300 and child 100 give top 100, ignoring
						// padding and margins; otherwise children stack from the top padding.
						if (mGravity == Gravity.CENTER_VERTICAL) {
							top = getMeasuredHeight() / 2 - child.getMeasuredHeight() / 2;
						} else {
							top += lp.topMargin;
						}
						
						child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
						top += lp.bottomMargin;
						top += child.getMeasuredHeight();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		for (View switchView : m_switchViews) {
			if (switchView != m_currentSwitchView) {
				// These views were only detached with detachViewFromParent, so removeDetachedView
				// finishes removing them.
				removeDetachedView(switchView, false);
			}
		}
	}
	
	protected MarginLayoutParams getLayoutParams(View child) {
		MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
		if (params == null) {
			// A child without params gets full width and wrap-content height, and keeps them.
			params = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);
		}
		return params;
	}
	
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		MarginLayoutParams lp = getLayoutParams(child);
		
		int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(),
				lp.width);
		int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(),
				lp.height);
		
		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		
		if(m_firstMeasurePass) {
			m_firstMeasurePass = false;
			
			int count = m_switchViews.size();
			for (int i = 0; i < count; i++) {
				View switchView = m_switchViews.get(i);
				if (switchView != m_currentSwitchView) {
					// A spec of 0 is UNSPECIFIED mode with size 0, so heights come out at their
					// natural size.
					measureChild(switchView, widthMeasureSpec, 0);
				}
			}
		}
		
		h = getPaddingTop();
		
		int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, 0);
				
				MarginLayoutParams lp = getLayoutParams(child);
				// Example: padding 8 top and bottom plus a 100 px child with margins 4 and 4 gives
				// h = 124; width is the widest child plus horizontal padding.
				h += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				
				w = Math.max(w, child.getMeasuredWidth());
			}
		}
		
		w += getPaddingLeft() + getPaddingRight();
		h += getPaddingBottom();
		
		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());
		
		setMeasuredDimension(w, h);
	}
	
	private void closeOpenIME() {
		final InputMethodManager ime = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown explicitly.
		ime.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void setListener(ViewSwitcherListener listener) {
		m_listener = listener;
	}
	
	protected void setSwitchView(View newSwitchView) {
		View oldSwitchView = m_currentSwitchView;
		m_currentSwitchView = newSwitchView;
		// A view that was never added with addSwitchView yields -1 and the exception below.
		m_indexOfCurrentView = m_switchViews.indexOf(m_currentSwitchView);
		
		if (m_indexOfCurrentView == -1)
			throw new IllegalArgumentException(
					"the given view (to display) does not exist in this viewswitcher");
		
		// getLayoutParams guarantees MarginLayoutParams, which onLayout casts to.
		addView(m_currentSwitchView, getLayoutParams(m_currentSwitchView));
		// The view slides down from its own height above, e.g. 120 gives y from -120 to 0; with no
		// measurement yet the offset is 0.
		m_animOpen.set(0, 0, -m_currentSwitchView.getMeasuredHeight(), 0);
		m_currentSwitchView.startAnimation(m_animOpen);
		
		requestLayout();
		
		m_isChanging = false;
		
		onOpen(m_indexOfCurrentView);
		
		if (m_listener != null) m_listener.onViewSwitched(oldSwitchView, newSwitchView);
	}
	
	/**
	 * Bypasses the m_isChanging check and the close animation; the result is always true.
	 */
	public boolean switchViewFast(View nextSwitchView) {
		closeOpenIME();
		
		m_isChanging = true;
		
		if (nextSwitchView == m_currentSwitchView) {
			m_isChanging = false;
			return true;
		}
		
		if (m_currentSwitchView != null) {
			// onClose runs before the detach, while the view is still the current one.
			onClose(m_switchViews.indexOf(m_currentSwitchView));
			detachViewFromParent(m_currentSwitchView);
		}
		setSwitchView(nextSwitchView);
		
		return true;
	}
	
	protected final View getCurrentSwitchView() {
		return m_currentSwitchView;
	}
	
	protected final ArrayList<View> getSwitchViews() {
		return m_switchViews;
	}
	
	protected final View getSwtichtView(int index) {
		return m_switchViews.get(index);
	}
	
	protected final int count() {
		return m_switchViews.size();
	}
	
	protected void onOpen(int indexOfView) {
		
	}
	
	protected void onClose(int indexOfView) {
		
	}
	
	public void invalidateChild() {
		
	}
	
	protected void switchView(View nextSwitchView) {
		if (m_isChanging) return;
		
		closeOpenIME();
		
		m_isChanging = true;
		
		if (nextSwitchView == m_currentSwitchView) {
			m_isChanging = false;
			return;
		}
		
		// With no current view, onClose gets -1 and the switch continues through switchViewFast.
		onClose(m_switchViews.indexOf(m_currentSwitchView));
		if (m_currentSwitchView == null) {
			switchViewFast(nextSwitchView);
		} else {
			setClickable(m_indexOfCurrentView, false);
			
			m_nextSwitchView = nextSwitchView;
			// The current view slides up by its own height; m_animClose's listener completes the
			// switch.
			m_animClose.set(0, 0, 0, -m_currentSwitchView.getMeasuredHeight());
			m_currentSwitchView.startAnimation(m_animClose);
		}
	}
	
	protected final void switchView(int indexOfNextView) {
		// An index outside the list throws IndexOutOfBoundsException.
		switchView(m_switchViews.get(indexOfNextView));
	}
}
