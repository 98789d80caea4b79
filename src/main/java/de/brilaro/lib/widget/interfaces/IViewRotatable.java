package de.brilaro.lib.widget.interfaces;

public interface IViewRotatable {
	/**
	 * Passes the old and new orientation, the old and new size, and the angle of rotation.
	 */
	void onOrientationChanged(final int pOldOrientation, final int pNewOrientation, final int pOldWidth,
							  final int pOldHeight, final int pNewWidth, final int pNewHeight, final int pAngle,
							  final boolean pDoCorrection);

	boolean isRotationAllowed ();
}
