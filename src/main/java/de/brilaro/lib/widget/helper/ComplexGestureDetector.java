package de.brilaro.lib.widget.helper;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The ComplexGestureDetector takes any touch events and identifies gestural interactions such as
 * panning, zooming, scaling these into a single matrix.
 */
public interface ComplexGestureDetector {

	/**
	 * bind to the View's onTouch Event
	 * 
	 * @param event
	 * @return
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * Set listener to be called when the transformation matrix changes and when interaction is either started or stopped.
	 * 
	 * @param listener
	 */
	void setOnGestureListener(OnGestureListener listener);

	/**
	 * Sets various gesture options
	 * 
	 * @param options
	 */
	void setGestureOptions(GestureOptions options);

	/**
	 * Reports changes to the transformation matrix and the start and end of an interaction.
	 */
	public interface OnGestureListener {

		/**
		 * Called when the current transform has changed.
		 * 
		 * @param matrix
		 */
		void onMatrixChanged(Matrix matrix);

		/**
		 * Called when an interaction has started.
		 */
		void onInteractionStart();

		/**
		 * Called when an interaction has ended (all fingers are up).
		 */
		void onInteractionEnd();
	}

	/**
	 * Selects which gestures may change the matrix and limits zoom to between minimumZoom and
	 * maximumZoom; panBounds is optional.
	 */
	public class GestureOptions {

		public boolean panMatrixWith1Pointer = true;
		public boolean panMatrixWith2Pointers = true;
		public boolean zoomMatrixWith2Pointers = true;
		public float minimumZoom = 0.1f;
		public float maximumZoom = 10.0f;

		public RectF panBounds;
	}
}
