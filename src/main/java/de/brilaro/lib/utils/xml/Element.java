package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * marks a field as an xml-element, be sure that the field-type is supported. a field needs element or attribute
 * annotation.
 * <p>
 * you cant combine this Element-Annotation with the Attribute one, or with the Text-Annotation
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Element {
  /** the name */
  String name() default "";

  /**
   * Copied into AnnotationInformation.order; with the default of 0 all elements share one order
   * value.
   */
  int order() default 0;

  /** if true, an RuntimeException is thrown when no subelement is set */
  boolean required() default false;
}
