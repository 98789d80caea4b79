package de.brilaro.lib.api.android;

/**
 * The library's name for the SDK level 10 wrappers of {@link de.brilaro.android.core.api.API10}.
 */
public class API10 extends de.brilaro.android.core.api.API10 {
}
