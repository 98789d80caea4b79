package de.brilaro.lib.api.android;

/**
 * The library's name for the SDK level 1 wrappers of {@link de.brilaro.android.core.api.API1}.
 */
public class API1 extends de.brilaro.android.core.api.API1 {
}
