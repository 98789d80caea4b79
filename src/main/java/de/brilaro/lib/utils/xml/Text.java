package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * marks a field as an xml-text, be sure that the field-type is supported, you can have only ONE Text per Class. A Text
 * Field has to be a String, but you can define an internal Datepattern
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Text {
  /**
   * if the field-type is date, you can define a date pattern instead of using the internal XSD-Datetimestamps e.g
   * d MMMMM yyyy HH:mm:ss.SSS
   */
  String datePattern() default "";

  /** if true, an RuntimeException is thrown when no subelement is set */
  boolean required() default false;
}
