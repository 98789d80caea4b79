package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * A shooting mode of the camera. The settings and the option matrix name a mode by its class.
 */
public abstract class C_CamMode {
}
