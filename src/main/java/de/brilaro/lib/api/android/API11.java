package de.brilaro.lib.api.android;

/**
 * The library's name for the SDK level 11 wrappers of {@link de.brilaro.android.core.api.API11}.
 */
public class API11 extends de.brilaro.android.core.api.API11 {
}
