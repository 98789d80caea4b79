package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.lib.widget.helper.ComplexGestureDetector;
import de.brilaro.lib.widget.helper.PinchAndZoomGestureDetector;

/**
 * This class demonstrates the incorporation of the GestureDetector into your own project.
 * 
 */
public class PinchAndZoomView extends View {

	/* The transformation matrix which is used both for drawing the view and to register the touch event coordinates.
	 */
	protected Matrix mMatrix = new Matrix();
	
	// Whether to draw demo content
	protected boolean mDemoMode = true;
	
	// The ComplexGestureDetector for getting touch events.
	protected ComplexGestureDetector mGestureDetector;
	
	// storage for floats from the mMatrix
	protected float[] mFloatBuffer = new float[9];
	
	/**
	 * Values are read once here so onDraw has the identity transform before the first gesture.
	 */
	public PinchAndZoomView(Context context) {
		super(context);
		mMatrix.getValues(mFloatBuffer);

		mGestureDetector = new PinchAndZoomGestureDetector(context);

		// Set event listener for after the gesture has been processed
		mGestureDetector.setOnGestureListener(new ComplexGestureDetector.OnGestureListener(){
			@Override
			public void onMatrixChanged(Matrix newMatrix) {
				// The detector's matrix is kept as given, and its nine values are cached for
				// drawing.
				mMatrix = newMatrix;
				mMatrix.getValues(mFloatBuffer);
				invalidate();
			}

			@Override
			public void onInteractionStart() {
			}

			@Override
			public void onInteractionEnd() {
			}
		});
		
		// Now set the gesture options.
		ComplexGestureDetector.GestureOptions options = new ComplexGestureDetector.GestureOptions();
		options.panMatrixWith1Pointer = true;
		options.panMatrixWith2Pointers = true;
		options.zoomMatrixWith2Pointers = true;
		// Panning is limited to a 1000 x 1000 area, the same square outlined in onDraw.
		options.panBounds = new RectF(0, 0, 1000, 1000);
		
		mGestureDetector.setGestureOptions(options);
	}


	// The only thing to do here is to pass the events to the GestureDetector
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}


	// Drawing some demo stuff for a test
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDemoMode) {
			canvas.drawColor(Color.WHITE);
			canvas.save();
			// First translate
			canvas.translate(mFloatBuffer[Matrix.MTRANS_X], mFloatBuffer[Matrix.MTRANS_Y]);
			// scale
			canvas.scale(mFloatBuffer[Matrix.MSCALE_X], mFloatBuffer[Matrix.MSCALE_Y]);

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setAlpha(128);
			// Draw content

			// A small circle at the origin
			canvas.drawCircle(0, 0, 2, p);

			canvas.drawCircle(20, 20, 20, p);

			canvas.drawRect(50, 50, 200, 200, p);

			// Outline the pan bounds
			p.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, 1000, 1000, p);

			canvas.restore();
		}
	}
}
