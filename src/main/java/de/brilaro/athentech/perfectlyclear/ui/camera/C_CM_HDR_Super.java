package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: photos at several exposures merged, strongly (artistic).
 */
public class C_CM_HDR_Super extends C_CamMode {
}
