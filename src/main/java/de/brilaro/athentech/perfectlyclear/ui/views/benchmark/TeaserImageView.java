package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import de.brilaro.lib.graphics.Tileable;

/**
 * Teaser bar: the teaser bitmap at the right, scaled to the view height, the space left of it
 * filled with one colour, and the shadow tiled along the bottom.
 */
public class TeaserImageView extends View {
	private final Bitmap mTeaser;
	private final Bitmap mShadow;
	private final int mColorFill;
	private final Rect mDst = new Rect();

	public TeaserImageView(Context context, int drawableResTeaser, int drawableResShadow, int colorFill) {
		super(context);
		mTeaser = BitmapFactory.decodeResource(getResources(), drawableResTeaser);
		mShadow = BitmapFactory.decodeResource(getResources(), drawableResShadow);
		mColorFill = colorFill;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		// The whole view is filled first; the teaser then covers only its right part.
		canvas.drawColor(mColorFill);
		// This keeps the teaser's aspect ratio at the view height. For example, a 300x100 bitmap
		// in a 50 pixel high view is 150 wide. Integer math rounds down.
		int tw = mTeaser.getWidth() * h / mTeaser.getHeight();
		mDst.set(w - tw, 0, w, h);
		canvas.drawBitmap(mTeaser, null, mDst, null);
		// The shadow is drawn last so it lies over both the fill and the teaser, with its bottom
		// edge on the view's bottom.
		Tileable.tileHorSloppyStretchVer(mShadow, canvas, 0, h - mShadow.getHeight(), w, h, null);
	}
}
