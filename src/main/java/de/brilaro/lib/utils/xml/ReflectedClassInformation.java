/*
 * Keeps the first runtime annotation of a scanned class, or leaves it null and logs a warning when
 * there is none; ReflectionCache treats that null as an irrelevant class.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.Log;

import java.lang.annotation.Annotation;

public class ReflectedClassInformation {
  private Annotation mClassAnnotations;

  public void scan(Class<?> c) {
    Annotation annotations[] = c.getAnnotations();
    if (annotations.length > 0) {
      mClassAnnotations = annotations[0];
    } else {
      Log.w(getClass(), "got a class which has no annotation: ", c.getName());
    }
  }

  public Annotation getClassAnnotations() {
    return mClassAnnotations;
  }
}
