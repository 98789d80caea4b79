package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * marks a String field as the CDATA section of its xml element
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CDATA {
  /** if true, an RuntimeException is thrown when no CDATA section is set */
  boolean required() default false;
}
