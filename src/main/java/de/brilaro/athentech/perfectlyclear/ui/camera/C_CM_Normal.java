package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: a single photo.
 */
public class C_CM_Normal extends C_CamMode {
}
