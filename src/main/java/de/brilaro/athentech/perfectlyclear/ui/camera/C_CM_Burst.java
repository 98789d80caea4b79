package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: a series of photos in quick succession.
 */
public class C_CM_Burst extends C_CamMode {
}
