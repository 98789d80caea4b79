package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: a portrait taken when the eyes are open.
 */
public class C_CM_Portrait_Blink extends C_CamMode {
}
