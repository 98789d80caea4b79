package de.brilaro.lib.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to annotate methods as test-test
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Test {

}
