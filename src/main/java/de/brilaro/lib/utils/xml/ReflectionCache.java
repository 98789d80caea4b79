/*
 * Caches field and class annotation data per class in a process-wide singleton. scan inspects a
 * class and stores its information when the class carries an annotation. It then walks every field
 * in the hierarchy and scans the field types as well, using the generic argument for List-typed
 * fields. One call on a root class therefore analyses the whole graph of referenced classes.
 * getFieldInformation and getClassInformation read the maps, and both return null for classes
 * never scanned.
 */
package de.brilaro.lib.utils.xml;

import de.brilaro.lib.utils.IAnnotationScanProvider;
import de.brilaro.lib.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * scans the class (and all referenced classes) for fields which are marked with an annotation. All Field which have to
 * be processed are cached with their fields, thx to java-refeclection type never changes in runntimne of an
 * application, so reflection-information is valid all over the application-life
 */
public class ReflectionCache {
  private HashMap<Class<?>, ReflectedFieldInformation> mFieldInformation = new HashMap<Class<?>, ReflectedFieldInformation>();
  private HashMap<Class<?>, ReflectedClassInformation> mClassInformation = new HashMap<Class<?>, ReflectedClassInformation>();

  private IAnnotationScanProvider mScanProvider;

  private static ReflectionCache mCache;

  private ReflectionCache(IAnnotationScanProvider annotaionScanProvider) {
    mScanProvider = annotaionScanProvider;
  }

  /**
   * Returns null until getNewInstance has been called once.
   */
  public static ReflectionCache getInstance() {
    return mCache;
  }

  public static ReflectionCache getNewInstance(IAnnotationScanProvider annotaionScanProvider) {
    // Only the first call creates the cache; later calls return it and ignore their provider
    // argument.
    if (mCache == null) {
      mCache = new ReflectionCache(annotaionScanProvider);
    }
    return mCache;
  }

  /**
   * scans the class
   */
  public void scan(Class<?> c) {
    // containsKey is used instead of get because classes without an annotation are stored with a
    // null value, and that entry keeps them from being scanned again.
    if (!mClassInformation.containsKey(c)) {
      ReflectedFieldInformation ctmp = new ReflectedFieldInformation(mScanProvider);
      ReflectedClassInformation tmp = new ReflectedClassInformation();
      tmp.scan(c);
      if (tmp.getClassAnnotations() == null) {
        Log.d(getClass(), "irrelevant class ", c.getName());
        mClassInformation.put(c, null);
      } else {
        Log.d(getClass(), "analyzing class ", c.getName());

        ctmp.scan(c);
        // Both maps are filled before the field types are followed. A class that refers to itself,
        // directly or through other classes, is then found in mClassInformation on the recursive
        // call, and the recursion ends.
        mFieldInformation.put(c, ctmp);
        mClassInformation.put(c, tmp);

        List<Field> tmpFields = getFieldsFromClassHierarchie(c);

        int csize = tmpFields.size();
        for (int i = 0; i < csize; i++) {
          Field f = tmpFields.get(i);
          Class<?> fieldType = f.getType();

          // True when the field type is List itself or a supertype such as Collection or Object. A
          // field declared as ArrayList goes to the else branch and is scanned as a class.
          // Primitive field types are scanned too and end up as irrelevant null entries.
          if (fieldType.isAssignableFrom(List.class)) {
            scanGenerics(f);
          } else {
            scan(fieldType);
          }
        }
      }
    }
  }

  public static List<Field> getFieldsFromClassHierarchie(Class<?> cls) {
    ArrayList<Field> result = new ArrayList<Field>();
    Class<?> tmp = cls;
    while (tmp != null) {
      Field[] tmpFields = tmp.getDeclaredFields();
      // Makes the private fields of every class in the chain, Object included, accessible for
      // later reflective reads and writes.
      Field.setAccessible(tmpFields, true);
      int csize = tmpFields.length;
      for (int i = 0; i < csize; i++) {
        result.add(tmpFields[i]);
      }
      tmp = tmp.getSuperclass();
    }
    return result;
  }

  private void scanGenerics(Field field) {
    Type genericFieldType = field.getGenericType();

    if (genericFieldType instanceof ParameterizedType) {
      ParameterizedType aType = (ParameterizedType) genericFieldType;

      Type[] fieldArgTypes = aType.getActualTypeArguments();

      for (Type fieldArgType : fieldArgTypes) {
        // For List<Item> the argument is Item.class, which gets scanned. A wildcard or type
        // variable, as in List<? extends Item> or List<T>, only logs a warning. A raw List is not
        // a ParameterizedType and is skipped silently.
        if (fieldArgType instanceof Class<?>) {

          Class<?> fieldArgClass = (Class<?>) fieldArgType;

          scan(fieldArgClass);
        } else {
          Log.w(getClass(), "got a type which is not a Class<?>");
        }
      }
    }
  }

  public ReflectedFieldInformation getFieldInformation(Class<?> c) {
    return mFieldInformation.get(c);
  }

  public ReflectedClassInformation getClassInformation(Class<?> c) {
    return mClassInformation.get(c);
  }
}
