package de.brilaro.athentech.perfectlyclear;

/**
 * This is a wrapper class for the R.class of the app.
 */
public final class RWrapper {
    /**
     * These fields are null and only their static types are used, so a nested constant is read
     * through the static type and no instance is ever needed.
     */
    public static final R.string string = null;
    public static final R.drawable drawable = null;
    public static final R.id id = null;
    /**
     * A new resource class needs its own field here before it can be reached this way.
     */
    public static final R.layout layout = null;
}
