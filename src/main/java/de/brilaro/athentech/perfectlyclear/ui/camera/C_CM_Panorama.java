package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: photos joined into one wide picture.
 */
public class C_CM_Panorama extends C_CamMode {
}
