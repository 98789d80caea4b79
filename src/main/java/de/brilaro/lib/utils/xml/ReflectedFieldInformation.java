/*
 * Builds a sorted list of AnnotationInformation entries for one class and its superclasses, one
 * entry per annotated non-static field that a scanner of the given provider recognises. Each entry
 * records its Field so callers can read or write the value later.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.AnnotationInformation;
import de.brilaro.lib.utils.AnnotationScanner;
import de.brilaro.lib.utils.IAnnotationScanProvider;
import de.brilaro.lib.utils.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReflectedFieldInformation {
  private ArrayList<AnnotationInformation> mFields;
  private IAnnotationScanProvider mProvider;
  private boolean mHasText = false;
  private boolean mIgnoreStaticFields = true;

  /**
   * gets all fields of the given class with any annotation
   */
  public ReflectedFieldInformation(IAnnotationScanProvider p) {
    mProvider = p;
  }

  public void scan(Class<?> c) {
    List<Field> tmpFields = ReflectionCache.getFieldsFromClassHierarchie(c);
    mFields = new ArrayList<AnnotationInformation>(tmpFields.size());

    int csize = tmpFields.size();
    for (int i = 0; i < csize; i++) {
      Field f = tmpFields.get(i);
      // mIgnoreStaticFields is never changed here, so static fields, constants included, are
      // always skipped.
      if (mIgnoreStaticFields && Modifier.isStatic(f.getModifiers())) {
        continue;
      }
      Annotation annotations[] = f.getAnnotations();
      if (annotations.length > 0) {
        int ssize = mProvider.getScanner().size();
        for (int x = 0; x < ssize; x++) {
          AnnotationScanner scan = mProvider.getScanner().get(x);
          // Only the field's first annotation is offered to the scanners. A field whose first
          // annotation matches no scanner is dropped without a log entry.
          AnnotationInformation infos = scan.scan(annotations[0]);
          if (infos != null) {
            infos.field = f;
            mFields.add(infos);
            if (infos.type == AnnotationScanProvider.TYPE_TEXT) {
              // A second Text field anywhere in the hierarchy, e.g. one in a class and one in its
              // superclass, throws here, naming the class and the second field.
              if (mHasText) {
                throw new IllegalStateException("only one text annotation per class is allowed: " + c.getName() + "."
                    + f.getName());
              }
              mHasText = true;
            }
            break;
          }
        }
      } else {
        Log.w(getClass(), "got a field which has neither an attribute nor an element annotation: ",

            c.getName(),

            ".",

            f.getName());
      }
    }
    // Sorted by AnnotationInformation's natural ordering, so the list order can differ from
    // declaration order.
    Collections.sort(mFields);
  }

  public ArrayList<AnnotationInformation> getFields() {
    return mFields;
  }
}
