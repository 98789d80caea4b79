package de.brilaro.lib.view.dnd;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.lib.widget.ViewHelper;

/**
 * Adapter between a normal view in an activity and a dnd-view
 */
public abstract class DnDViewWrapper extends DnDWrapper {
	/**
	 * Only the first movedOver call after a miss uses the inset rectangle; later calls use the
	 * enlarged one.
	 */
	private static final int DND_ACTIVITY_THRESHOLD = 1;
	/**
	 * View which was wrapped - may be null, if it was destroyed
	 */
	private View _view;
	/**
	 * Whether an ontouch callback was set on the view
	 */
	private boolean mOntouchSet;

	/**
	 * If the view implements DnDdraggble, it will be notified to start
	 */
	private DnDDragStartable _dragStartable;

	/**
	 * The padding of the outer region, which will be interpreted as a dnd feed
	 */
	private final int DND_ACTIVE_REGION;
	/**
	 * Absolute location on screen of the view
	 */
	private int[] _absCoords = new int[2];
	/**
	 * Counter for the activate dnd
	 */
	private int _dndActivity;
	/**
	 * The callback from the view itself
	 */
	private DnDOnDragStartListener mDndStartCB = new DnDOnDragStartListener() {

		@Override
		public void startAsDrag(MotionEvent ev) {
			getDnDContext().startAsDrag(DnDViewWrapper.this, ev);
		}
	};

	/**
	 * Adapt a view
	 * 
	 * @param view
	 *            Will be wrapped
	 * @param runtime
	 *            Runtime environment
	 * @param autoDrag
	 *            See {@link #isAutoDragSupported()}
	 * @param floatingBorderDIP
	 *            The border, where every pixel will be interpreted as a border,
	 *            if an element is dragged
	 */
	public DnDViewWrapper(View view, DnDContext runtime, boolean autoDrag,
			float floatingBorderDIP) {
		super(runtime, autoDrag);
		_view = view;
		// Converts the border from DIP to pixels once, so it does not follow later density
		// changes.
		DND_ACTIVE_REGION = ViewHelper.dipToPix(view.getContext(), floatingBorderDIP);
		if (view instanceof DnDDragStartable) {
			_dragStartable = (DnDDragStartable) view;
			_dragStartable.registerOnDragStartListener(mDndStartCB);
		}

		if (autoDrag) {
			getDnDContext().registerDragSource(this);
		}
	}

	/**
	 * Will reset all section, which is needed for destruction
	 */
	public void destroy() {
		if (_dragStartable != null) {
			_dragStartable.unRegisterOnDragStartListener(mDndStartCB);
			_dragStartable = null;
		}
		if (mOntouchSet && _view != null)
			_view.setOnTouchListener(null);

		_view = null;
	}

	@Override
	public boolean movedOver(MotionEvent ev) {
		boolean intersect = false;
		if (_view == null)
			return false;
		// Counts consecutive hits; it is reset to 0 whenever the point falls outside.
		int count = ++_dndActivity;
		// Reads the screen size again on every call, so rotation is handled without a separate
		// callback.
		onConfigChanged();
		_view.getLocationOnScreen(_absCoords);
		// Clamps the raw point to the screen so a finger at the edge still hits views at the
		// border.
		float fx = Math.min(Math.max(0, ev.getRawX()), _screenWidth);
		float fy = Math.min(Math.max(0, ev.getRawY()), _screenHeight);
		float l = _absCoords[0];
		float t = _absCoords[1];
		float r = _absCoords[0] + _view.getWidth();
		float b = _absCoords[1] + _view.getHeight();

		// Entering needs the finger inside by the border width; staying is allowed up to the
		// border width outside, which stops flicker at the edge.
		if (count <= DND_ACTIVITY_THRESHOLD) {
			l += DND_ACTIVE_REGION;
			t += DND_ACTIVE_REGION;
			r -= DND_ACTIVE_REGION;
			b -= DND_ACTIVE_REGION;
		} else {
			l -= DND_ACTIVE_REGION;
			t -= DND_ACTIVE_REGION;
			r += DND_ACTIVE_REGION;
			b += DND_ACTIVE_REGION;
		}
		intersect = (l <= fx && r >= fx);
		// Vertical bounds are checked only when the horizontal check passed.
		intersect = intersect ? t <= fy && b >= fy : false;

		if (!intersect)
			_dndActivity = 0;

		return intersect;
	}

	@Override
	public void addOnTouchListener(View.OnTouchListener l) {
		if (_view != null) {
			// Remembered so destroy() removes only a listener this wrapper set.
			mOntouchSet = true;
			_view.setOnTouchListener(l);
		}
	}

	@Override
	public void onConfigChanged() {
		// Fails with a null pointer exception after destroy(), since _view is then null.
		_screenHeight = _view.getContext().getResources()
				.getDisplayMetrics().heightPixels;
		_screenWidth = _view.getContext().getResources().getDisplayMetrics().widthPixels;
	}
}
