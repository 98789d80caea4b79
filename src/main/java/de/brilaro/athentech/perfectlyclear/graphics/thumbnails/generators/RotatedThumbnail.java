/*
 * Draws a photo as a white-framed, shadowed print, rotates it and places it at the top-left of a
 * transparent square of the requested edge. Both public entry points follow the same steps. They
 * scale the source, then call createThumbnail to add the border and shadow and rotate the result.
 * Next they copy that result into the square buffer and fill ThumbMetaInfo with the rotated and
 * unrotated sizes. The randomized entry also shrinks the picture by a random amount and flips the
 * tilt direction each call through m_rotLeft. createThumbnail records the angle in
 * _lastRotationDegree, which the callers read afterwards. Both fields are instance state, so calls
 * on one instance affect each other.
 */
package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;
import de.brilaro.lib.utils.thumbnails.ThumbMetaInfo;

public abstract class RotatedThumbnail extends BitmapGenerator {

	/**
	 * Toggled after every randomized call so consecutive thumbnails tilt in opposite directions.
	 * It starts false, so the first call takes the non-left branch.
	 */
	private boolean m_rotLeft = false;

	/**
	 * Written by createThumbnail and read by the public methods right after it returns. This lets
	 * them report the angle actually applied, including the -90 added by makeHoriz.
	 */
	private float _lastRotationDegree;

	public static final int SHADOW_DIRECTION_BOTTOM_RIGHT = 0;
	public static final int SHADOW_DIRECTION_TOP_LEFT = 1;

	/**
	 * Builds a frame canvas of (w+SHADOW_SIZE) by (h+SHADOW_SIZE), where w and h add the white
	 * border on both sides. For example, a 300x200 picture with a 12-pixel border and a 10-pixel
	 * shadow gives w=324, h=224 and a 334x234 canvas. The shadow margin is added once, on the side
	 * where the shadow falls. A shadowDirection other than the two constants draws nothing before
	 * the rotation.
	 */
	private ManagedBitmap createThumbnail(Bitmap bmap, Bitmap.Config bType,
			int WHITEBORDER_SIZE, int SHADOW_SIZE, float rot, int shadowDirection) {
		int w = bmap.getWidth() + WHITEBORDER_SIZE * 2;
		int h = bmap.getHeight() + WHITEBORDER_SIZE * 2;

		Paint m_pWhite = new Paint();
		m_pWhite.setColor(0xFFFFFFFF);

		Paint m_pShadow = new Paint();
		m_pShadow.setDither(true);
		m_pShadow.setAntiAlias(true);

		ManagedBitmap wBorders = WDYBitmapFactory.getBitmapFactory()
				.createBitmap(w + SHADOW_SIZE, h + SHADOW_SIZE, bType,
						"RotatedThumbnail.createThumbnail.wBorder");

		Canvas canvas = new Canvas(wBorders.getBitmap());

		// For a top-left shadow, the white frame and picture are shifted by SHADOW_SIZE so the
		// strips along the top and left edges fit on the canvas.
		if (shadowDirection == SHADOW_DIRECTION_TOP_LEFT) {
			canvas.drawRect(SHADOW_SIZE, SHADOW_SIZE, SHADOW_SIZE + w,
					SHADOW_SIZE + h, m_pWhite);
			canvas.drawBitmap(bmap, SHADOW_SIZE + WHITEBORDER_SIZE, SHADOW_SIZE
					+ WHITEBORDER_SIZE, null);

			// Linker unterer Eck-Schatten
			RadialGradient radialShader = new RadialGradient(SHADOW_SIZE, h,
					SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			// Each corner uses a radial gradient centred on the corner, fading from black to
			// transparent over SHADOW_SIZE and drawn as a quarter-circle wedge. Here the 90..180
			// sweep covers the lower-left quadrant, rounding off the bottom end of the left strip.
			m_pShadow.setShader(radialShader);

			RectF rect = new RectF(0, h - SHADOW_SIZE, SHADOW_SIZE * 2, h
					+ SHADOW_SIZE);
			canvas.drawArc(rect, 90, 90, true, m_pShadow);

			// Linker oberer Eck-Schatten

			RadialGradient radialShader1 = new RadialGradient(SHADOW_SIZE,
					SHADOW_SIZE, SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			m_pShadow.setShader(radialShader1);

			RectF rect1 = new RectF(0, 0, SHADOW_SIZE + SHADOW_SIZE,
					SHADOW_SIZE + SHADOW_SIZE);
			// The 180..270 sweep fills the outer top-left quadrant around (SHADOW_SIZE,
			// SHADOW_SIZE), joining the top and left strips.
			canvas.drawArc(rect1, 180, 90, true, m_pShadow);

			// Rechter oberer Eck-Schatten
			RadialGradient radialShader2 = new RadialGradient(w, SHADOW_SIZE,
					SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			m_pShadow.setShader(radialShader2);

			RectF rect2 = new RectF(w - SHADOW_SIZE, 0, w + SHADOW_SIZE,
					SHADOW_SIZE * 2);
			// Starting at -90 with a 90-degree sweep covers the upper-right quadrant at (w,
			// SHADOW_SIZE), which is the far end of the top strip.
			canvas.drawArc(rect2, -90, 90, true, m_pShadow);

			// Oberer Schatten
			LinearGradient linearShader = new LinearGradient(0, 0, 0,
					SHADOW_SIZE, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
			// The strip gradients run from transparent at the canvas edge to black where they meet
			// the frame. This matches the corner gradients, which darken toward their centres.
			m_pShadow.setShader(linearShader);

			RectF rect3 = new RectF(SHADOW_SIZE, 0, w, SHADOW_SIZE);
			// The strip spans x from SHADOW_SIZE to w, exactly between the two upper corner
			// wedges.
			canvas.drawRect(rect3, m_pShadow);

			// Linker Schatten
			LinearGradient linearShader1 = new LinearGradient(0, 0,
					SHADOW_SIZE, 0, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
			m_pShadow.setShader(linearShader1);

			RectF rect4 = new RectF(0, SHADOW_SIZE, SHADOW_SIZE, h);
			// Likewise, the left strip spans y from SHADOW_SIZE to h, between the upper-left and
			// lower-left wedges.
			canvas.drawRect(rect4, m_pShadow);
		} else if (shadowDirection == SHADOW_DIRECTION_BOTTOM_RIGHT) {
			// For a bottom-right shadow, the frame stays at the origin and the strips lie beyond w
			// and h. The extra SHADOW_SIZE margin therefore sits on the right and bottom.
			canvas.drawRect(0, 0, w, h, m_pWhite);
			canvas.drawBitmap(bmap, WHITEBORDER_SIZE, WHITEBORDER_SIZE, null);

			// Linker unterer Eck-Schatten
			RadialGradient radialShader = new RadialGradient(SHADOW_SIZE, h,
					SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			m_pShadow.setShader(radialShader);

			RectF rect = new RectF(0, h - SHADOW_SIZE, SHADOW_SIZE * 2, h
					+ SHADOW_SIZE);
			canvas.drawArc(rect, 90, 90, true, m_pShadow);

			// Rechter unterer Eck-Schatten
			RadialGradient radialShader01 = new RadialGradient(w, h,
					SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			m_pShadow.setShader(radialShader01);

			RectF rect1 = new RectF(w - SHADOW_SIZE, h - SHADOW_SIZE, w
					+ SHADOW_SIZE, h + SHADOW_SIZE);
			// The 0..90 sweep is the lower-right quadrant around (w, h), joining the bottom and
			// right strips. The wedges at (SHADOW_SIZE, h) and (w, SHADOW_SIZE) round off the
			// strips' inner ends.
			canvas.drawArc(rect1, 0, 90, true, m_pShadow);

			// Rechter oberer Eck-Schatten
			RadialGradient radialShader2 = new RadialGradient(w, SHADOW_SIZE,
					SHADOW_SIZE, 0xFF000000, 0, Shader.TileMode.CLAMP);
			m_pShadow.setShader(radialShader2);

			RectF rect2 = new RectF(w - SHADOW_SIZE, 0, w + SHADOW_SIZE,
					SHADOW_SIZE * 2);
			canvas.drawArc(rect2, -90, 90, true, m_pShadow);

			// Kleiner unterer Schatten
			LinearGradient linearShader = new LinearGradient(0, h, 0, h
					+ SHADOW_SIZE, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
			// Here the strips fade from black at the frame edge to transparent outward. Both start
			// SHADOW_SIZE in from the frame corner, so they meet the corner wedges without
			// overlap.
			m_pShadow.setShader(linearShader);

			RectF rect3 = new RectF(SHADOW_SIZE, h, w, h + SHADOW_SIZE);
			canvas.drawRect(rect3, m_pShadow);

			// Kleiner rechter Schatten
			LinearGradient linearShader1 = new LinearGradient(w, 0, w
					+ SHADOW_SIZE, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
			m_pShadow.setShader(linearShader1);

			RectF rect4 = new RectF(w, SHADOW_SIZE, w + SHADOW_SIZE, h);
			canvas.drawRect(rect4, m_pShadow);

		}

		Matrix mat = new Matrix();
		// The angle is recorded here so callers can copy the exact value into the metadata.
		_lastRotationDegree = rot;
		mat.postRotate(rot);
		// The rotation is applied while copying the framed canvas, with filtering enabled. The
		// canvas is recycled only after this copy has read from it.
		ManagedBitmap bmp = WDYBitmapFactory
				.getBitmapFactory()
				.createBitmap(wBorders.getBitmap(), 0, 0,
						wBorders.getWidth(), wBorders.getHeight(), mat, true,
						"RotatedThumbnail.createThumbnail.result");
		wBorders.recycle();
		return bmp;
	}

	public GeneratorResult createRotatedThumbnailRandomized(
			int maxheightOrWidth, ManagedBitmap src, Bitmap.Config bType,
			int rotborder, int WHITEBORDER_SIZE, int SHADOW_SIZE,
			float MAX_THUMBNAIL_ROT, int shadowDirection) {
		// Target edge = max - max*(random/4) - 2*border - rotborder. For example, max 440, random
		// 0.5, border 12 and rotborder 48 give 440 - 55 - 24 - 48 = 313. This leaves room in the
		// square for the frame and the tilt.
		ManagedBitmap bmap = scale(
				src,
				(int) (maxheightOrWidth - maxheightOrWidth
						* (MathUtils.nextRandomFloat() / 4.0f))
						- WHITEBORDER_SIZE * 2 - rotborder, bType);

		// With a maximum of 7 and random 0.5, a left call yields -7 + 3.5 = -3.5 degrees and a
		// right call 3.5 degrees.
		float rot = m_rotLeft ? -MAX_THUMBNAIL_ROT
				+ MathUtils.nextRandomFloat() * MAX_THUMBNAIL_ROT
				: MathUtils.nextRandomFloat() * MAX_THUMBNAIL_ROT;

		// The flag is flipped after use, so the metadata below reads !m_rotLeft to get the
		// direction this call used.
		m_rotLeft = !m_rotLeft;

		ManagedBitmap wBorders = createThumbnail(bmap.getBitmap(), bType,
				WHITEBORDER_SIZE, SHADOW_SIZE, rot, shadowDirection);

		ManagedBitmap buffer = WDYBitmapFactory
				.getBitmapFactory()
				.createBitmap(maxheightOrWidth, maxheightOrWidth, bType,
						"RotatedThumbnail.createRotatedThumbnailRandomized.buffer");

		// Clearing to transparent keeps the area around the rotated print see-through in the
		// square buffer.
		buffer.eraseColor(0x0);
		Canvas canvas = new Canvas(buffer.getBitmap());
		canvas.drawBitmap(wBorders.getBitmap(), 0, 0, null);

		GeneratorResult res = new GeneratorResult();
		res.setBitmap(buffer);
		ThumbMetaInfo i = res.getMetaInfo();
		// realWidth and realHeight are the size of the rotated, framed bitmap. originalWidth and
		// originalHeight are the scaled picture before framing and rotation.
		i.realWidth = wBorders.getWidth();
		i.realHeight = wBorders.getHeight();
		i.bitmapRotToLeft = !m_rotLeft;
		i.rotationDegree = _lastRotationDegree;
		i.originalHeight = bmap.getHeight();
		i.originalWidth = bmap.getWidth();

		wBorders.recycle();
		// scale hands back src itself when it already has the size; the caller still needs it
		if (bmap != src) {
			bmap.recycle();
		}
		return res;
	}

	public GeneratorResult createRotatedThumbnail(int maxheightOrWidth,
			ManagedBitmap src, Bitmap.Config bType, int rotborder,
			int WHITEBORDER_SIZE, int SHADOW_SIZE, float rot,
			int shadowDirection, boolean makeHoriz) {
		// There is no random shrink here: the edge is max minus 2*border minus rotborder, for
		// example 440 - 24 - 48 = 368.
		ManagedBitmap bmap = scale(src, maxheightOrWidth - WHITEBORDER_SIZE
				* 2 - rotborder, bType);
		// With makeHoriz, a taller-than-wide picture is turned 90 degrees counter-clockwise on top
		// of rot, so rot 5 becomes -85. Square and wide pictures keep rot unchanged.
		if (makeHoriz) {
			// turn portrait images into landscape
			rot = (bmap.getHeight() > bmap.getWidth()) ? (rot - 90) : rot;
		}

		ManagedBitmap wBorders = createThumbnail(bmap.getBitmap(), bType,
				WHITEBORDER_SIZE, SHADOW_SIZE, rot, shadowDirection);

		ManagedBitmap buffer = WDYBitmapFactory.getBitmapFactory()
				.createBitmap(maxheightOrWidth, maxheightOrWidth, bType,
						"RotatedThumbnail.createRotatedThumbnail.buffer");

		buffer.eraseColor(0x0);
		Canvas canvas = new Canvas(buffer.getBitmap());
		canvas.drawBitmap(wBorders.getBitmap(), 0, 0, null);

		GeneratorResult res = new GeneratorResult();
		res.setBitmap(buffer);
		ThumbMetaInfo i = res.getMetaInfo();
		i.realWidth = wBorders.getWidth();
		i.realHeight = wBorders.getHeight();
		// This method does not change m_rotLeft. bitmapRotToLeft therefore reflects the toggle
		// left by the last randomized call, or true if none has run, not the sign of rot.
		i.bitmapRotToLeft = !m_rotLeft;
		i.rotationDegree = _lastRotationDegree;
		i.originalHeight = bmap.getHeight();
		i.originalWidth = bmap.getWidth();

		wBorders.recycle();
		// scale hands back src itself when it already has the size; the caller still needs it
		if (bmap != src) {
			bmap.recycle();
		}
		return res;
	}
}
