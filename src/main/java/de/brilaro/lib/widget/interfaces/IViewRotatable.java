package de.brilaro.lib.widget.interfaces;

public interface IViewRotatable {
	/**
	 * Passes the display rotation change, the old and new rotation, the new and old size, and
	 * whether the rotation is silent.
	 */
	void onOrientationChanged(final int displayRotChange, final int oldRotation, final int newRotation,
							  final int newWidth, final int newHeight, final int oldWidth, final int oldHeight,
							  final boolean silentRotation);

	boolean isRotationAllowed ();
}
