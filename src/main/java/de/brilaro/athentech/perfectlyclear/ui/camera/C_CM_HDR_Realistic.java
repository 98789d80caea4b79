package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: photos at several exposures merged, naturally.
 */
public class C_CM_HDR_Realistic extends C_CamMode {
}
