package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * marks a field as an xml-attribute, be sure that the field-type is supported
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Attribute {
  /** the attribute name */
  String name() default "";

  /** if true, an RuntimeException is thrown when no attribute is set */
  boolean required() default false;

  /** if the field-type is a string, you can set a max char-limit */
  int chars() default -1;

  /** if the field is bool, its not 1 or 0 its true or false */
  boolean boolNumber() default false;

  /** if the field-type is date, define ur pattern here Sun Apr 11 11:36:40 GMT+01:00 2010 */
  String datePattern() default "";
}
