package de.brilaro.lib.utils.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * marks a class as an root-property which is necessary to parse
 * 
 * for subclasses you have to annotate Element and if you have a list use ElementList
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Root {
  /**
   * The name of the root.
   */
  String name();
}
