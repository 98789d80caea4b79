package de.brilaro.athentech.perfectlyclear.ui.camera;

/**
 * Camera mode: a portrait taken when the person smiles.
 */
public class C_CM_Portrait_Smile extends C_CamMode {
}
