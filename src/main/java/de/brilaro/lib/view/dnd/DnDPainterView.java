package de.brilaro.lib.view.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A view, which will let dnd paint the dnd-preview<br>
 * <br>
 * 
 */
public class DnDPainterView extends View {
	/** {@link DnDContext} handling drag and drop */
	private DnDContext _context;

	/**
	 * Creates the view
	 * 
	 * @param context
	 */

	public DnDPainterView(Context context) {
		super(context);

	}

	/**
	 * Will set the context for the painting of dnd-stuff
	 * 
	 * @param ctx
	 */
	public void setDnDContext(DnDContext ctx) {
		// Can be null; then nothing is drawn.
		_context = ctx;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_context != null) {
			// Drawing happens only when this view is invalidated; the context does not do that by
			// itself.
			_context.dispatchDnDPreviewDraw(canvas);
		}
	}
}
