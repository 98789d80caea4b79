package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: a portrait taken when the eyes are open and the person smiles.
 */
public class C_CM_Portrait_BlinkSmile extends C_CamMode {
}
