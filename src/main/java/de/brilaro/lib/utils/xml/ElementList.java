package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * sometimes you have an list of entries, the internal field may be an ArrayList, you only can do it on the fields of
 * List-Implementations.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ElementList {
  /** the tag name which is required for every entry */
  String entry();

  /** marks this list as requird */
  boolean required() default false;

  /**
   * Copied into AnnotationInformation.order like the Element order.
   */
  int order() default 0;
}
