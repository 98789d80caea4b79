/*
 * View that draws the drag preview by passing each onDraw canvas to the DnDContext given through
 * setDnDContext.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * This View simply passes the draw calls to the {@link de.brilaro.android.core.ui.dnd.DnDContext}.
 *
 */
public class DnDPainterView extends View {
    private DnDContext _context;

    public DnDPainterView(Context context) {
        super(context);
    }

    public void setDnDContext(DnDContext context) {
        this._context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a context has been set.
        if (this._context != null) {
            _context.dispatchDnDPreviewDraw(canvas);
        }
    }
}
