package de.brilaro.lib.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to annotate methods as bench-test
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Bench {
    /**
     * Runs the method multiple times to measure the duration for the method
     *
     * @return number of invokes
     */
    public int count();

}
