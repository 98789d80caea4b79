/*
 * Overlay group that listens to a drag source: on drag start it adopts the transferable's floating
 * view, keeps it centred on the finger plus a fixed offset on each move, switches its state on
 * target enter and exit, and removes it when the drop ends.
 */
package de.brilaro.lib.view.dnd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class DnDViewLayer extends ViewGroup implements DragSourceListener {

	private DnDView mDnD;
	private int mOffsetX;
	private int mOffsetY;
	private int mX;
	private int mY;

	public DnDViewLayer(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	@Override
	public void dragStart(DnDEvent dragAndDropEvent) {
		mDnD = dragAndDropEvent.getTransferable().getDnDView();
		// A view that already has a parent is skipped; measuring with unspecified specs comes
		// first because layoutDnD centres the view by its measured size.
		if (mDnD != null && mDnD.getParent() == null) {
			mDnD.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			mDnD.setVisibility(View.VISIBLE);
			mDnD.switchState(DnDView.STATE_OVER_SOURCE, true);
			addView(mDnD);
			setCoordinates(dragAndDropEvent);
			layoutDnD();
			invalidate();
		}
	}

	private void setCoordinates(DnDEvent dragAndDropEvent) {
		// The offset is added to the event position, e.g. getX 120 with offset 30 gives mX 150.
		mX = (int) dragAndDropEvent.getMotionEvent().getX() + mOffsetX;
		mY = (int) dragAndDropEvent.getMotionEvent().getY() + mOffsetY;
	}

	public void setOffset(int x, int y) {
		mOffsetX = x;
		mOffsetY = y;
	}

	@Override
	public void dragEnter(DnDEvent dragAndDropEvent) {
		if (mDnD != null)
			mDnD.switchState(DnDView.STATE_OVER_TARGET, false);
	}

	@Override
	public void dragExit(DnDEvent dragAndDropEvent) {
		if (mDnD != null)
			mDnD.switchState(DnDView.STATE_OVER_SOURCE, false);
	}

	@Override
	public void dragOver(DnDEvent dragAndDropEvent) {

	}

	@Override
	public void onDrag(DnDEvent dragAndDropEvent) {
		setCoordinates(dragAndDropEvent);
		layoutDnD();
		invalidate();
	}

	@Override
	public void dragDropEnd(DnDEvent dragAndDropEvent) {

		if (mDnD != null) {
			mDnD.switchState(
					dragAndDropEvent.wasDropSuccessful() ? DnDView.STATE_END_SUCCESSFUL
							: DnDView.STATE_END_NOT_SUCCESSFUL, false);
			// The view is removed and hidden right after its end state is set, and mDnD is
			// cleared, so the following layout has nothing to place.
			removeView(mDnD);
			mDnD.setVisibility(GONE);
			mDnD = null;
			setCoordinates(dragAndDropEvent);
			layoutDnD();
			invalidate();
		}

	}

	@Override
	public void dropActionChanged(DnDEvent dragAndDropEvent) {

	}

	@Override
	public void dragDropRejected(DnDEvent dragAndDropEvent) {

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutDnD();
	}

	private void layoutDnD() {
		if (mDnD != null) {
			// Centres the view on (mX, mY): a 100x60 view at (150, 200) spans left 100, top 170,
			// right 200, bottom 230.
			int l = mX - mDnD.getMeasuredWidth() / 2;
			int t = mY - mDnD.getMeasuredHeight() / 2;
			mDnD.layout(l, t, l + mDnD.getMeasuredWidth(), t
					+ mDnD.getMeasuredHeight());
		}
	}

}
