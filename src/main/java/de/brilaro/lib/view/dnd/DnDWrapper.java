/*
 * Abstract base that makes one object both a drag source and a drop target for a DnDContext. The
 * instance initializer runs before the constructor body, so both listeners already exist when the
 * constructor registers the object with the context. It is always registered as a drop target, and
 * as a drag source only when autoDrag is true. Drag source callbacks go through a dispatching
 * listener that forwards each event, in insertion order, to the listeners added with
 * addDispatchedDragSourceListener. Subclasses supply movedOver, onConfigChanged and
 * addOnTouchListener.
 */
package de.brilaro.lib.view.dnd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class DnDWrapper implements DragSource, DropTarget
{
	private DragSourceListener		_dragSourceListener;
	/**
	 * Receivers of the dispatcher's callbacks, kept in insertion order; the same listener may
	 * appear more than once and is then called once per entry.
	 */
	private ArrayList<DragSourceListener>	_dispatchedDragSourceListener = new ArrayList<DragSourceListener>();
	private DropTargetListener		_dropTargetListener;

	/**
	 * Default preview: draws a text label in black at the touch's raw screen coordinates. A state
	 * that matches no case keeps the label "?".
	 */
	private DnDPreviewRenderer		_previewRenderer		= new DnDPreviewRenderer()
																{

																	// Created once with the renderer and reused on every
																	// draw call.
																	private Paint	paint	= new Paint();

																	@Override
																	public void draw(Canvas canvas, DnDEvent event)
																	{
																		String t = "?";
																		switch (event.getCurrentDragState())
																		{
																		case DnDEvent.STATE_DRAG:
																			t = "STATE_DRAG";
																			break;
																		case DnDEvent.STATE_DRAGOVER_UNACCEPTED:
																			t = "STATE_DRAG";
																			break;
																		case DnDEvent.STATE_DRAGOVER_ACCEPTED:
																			t = "STATE_DRAG";
																			break;
																		case DnDEvent.STATE_DROP_SUCCESS:
																			t = "STATE_DRAG";
																			break;
																		case DnDEvent.STATE_DROP_FAIL:
																			t = "STATE_DRAG";
																			break;
																		case DnDEvent.STATE_DRAG_REJECTED:
																			t = "STATE_DRAG";
																			break;
																		default:
																			break;
																		}

																		paint.setColor(Color.BLACK);
																		canvas.drawText(
																																						t,
																																						event.getMotionEvent()
																																										.getRawX(),
																																						event.getMotionEvent()
																																										.getRawY(),
																																						paint);
																	}
																};

	private DnDContext						_context;

	// the default drag source listener is a dispatching listener,
	// that will distribute all call backs to all added listener to
	// the *dispatchedDragSourceListener*
	{
		_dragSourceListener = new DragSourceListener()
		{

			@Override
			public void onDrag(DnDEvent dragAndDropEvent)
			{
				// The size is read once before the loop, so a listener added during dispatch is
				// first called on the next event; every callback below follows the same pattern.
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).onDrag(dragAndDropEvent);
				}
			}

			@Override
			public void dropActionChanged(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dropActionChanged(dragAndDropEvent);
				}
			}

			@Override
			public void dragOver(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragOver(dragAndDropEvent);
				}
			}

			@Override
			public void dragExit(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragExit(dragAndDropEvent);
				}
			}

			@Override
			public void dragEnter(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragEnter(dragAndDropEvent);
				}

			}

			@Override
			public void dragDropRejected(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragDropRejected(dragAndDropEvent);
				}
			}

			@Override
			public void dragDropEnd(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragDropEnd(dragAndDropEvent);
				}
			}

			@Override
			public void dragStart(DnDEvent dragAndDropEvent)
			{
				int s = _dispatchedDragSourceListener.size();
				for (int i = 0 ; i < s; i++)
				{
					_dispatchedDragSourceListener.get(i).dragStart(dragAndDropEvent);
				}
			}
		};

		_dropTargetListener = new DefaultDropTargetListener();
	}

	protected int	_screenWidth;
	protected int	_screenHeight;

	public DnDWrapper(DnDContext runtime, boolean autoDrag)
	{
		// runtime must not be null, since it is dereferenced right below.
		_context = runtime;

		if (autoDrag)
		{
			_context.registerDragSource(this);
		}
		_context.registerDropTarget(this);

	}

	@Override
	public DnDPreviewRenderer getPreviewRenderer()
	{
		return _previewRenderer;

	}

	/**
	 * Replaces what getPreviewRenderer returns; the default renderer is no longer reachable
	 * afterwards.
	 */
	public void setPreviewRenderer(DnDPreviewRenderer renderer)
	{
		_previewRenderer = renderer;
	}

	@Override
	public abstract boolean movedOver(MotionEvent event);

	public abstract void onConfigChanged();

	/**
	 * Don't create a custom own drag source listener. Simply use
	 * {@link DnDWrapper#addDispatchedDragSourceListener(DragSourceListener)} to attach your custom drag source listener. The default
	 * implementation forwards all call backs to the added listeners.
	 */
	@Override
	public DragSourceListener getDragSourceListener()
	{
		return _dragSourceListener;
	}

	@Override
	public DropTargetListener getDropTargetListener()
	{
		return _dropTargetListener;
	}

	/**
	 * After this, callbacks obtained through getDragSourceListener no longer reach the listeners
	 * added with addDispatchedDragSourceListener.
	 */
	public void setDragSourceListener(DragSourceListener dragSourceListener)
	{
		_dragSourceListener = dragSourceListener;
	}

	public void setDropTargetListener(DropTargetListener dropTargetListener)
	{
		_dropTargetListener = dropTargetListener;
	}

	/**
	 * Add a drag source listener which will be called by the default dispatching {@link DragSourceListener}.
	 */
	public void addDispatchedDragSourceListener(DragSourceListener l)
	{
		_dispatchedDragSourceListener.add(l);
	}

	public DnDContext getDnDContext()
	{
		return _context;
	}

	@Override
	public abstract void addOnTouchListener(View.OnTouchListener l);
}
