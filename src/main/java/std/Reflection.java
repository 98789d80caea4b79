/*
 * Wraps the JDK annotation lookups on fields, classes and methods. The feature flag is read on
 * every call, so switching it takes effect on the next lookup. Lookups made directly on the
 * reflection objects do not go through the lock.
 */
package std;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads annotations, under a shared lock if {@link FeaturesLang#SyncAnnotations} is active.
 */
public class Reflection {

	/**
	 * Throwing here keeps the class from being instantiated even through reflection; all its
	 * members are static.
	 */
	private Reflection() {
		throw new InternalError();
	}

	/**
	 * One monitor serves field, class and method lookups alike, so each lookup waits on the
	 * others, not only on lookups of its own kind.
	 */
	private static final Object sLockAnnotation = new Object();

	/**
	 * Returns null when the field lacks the annotation, as Field.getAnnotation does.
	 */
	public static <T extends Annotation> T getAnnotation(final Field field, final Class<T> annotationClass) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return field.getAnnotation(annotationClass);
			}
		} else {
			return field.getAnnotation(annotationClass);
		}
	}

	/**
	 * Named getAnnotation although it returns every annotation on the field, unlike the class and
	 * method overloads, which are named getAnnotations.
	 */
	public static Annotation[] getAnnotation(final Field field) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return field.getAnnotations();
			}
		} else {
			return field.getAnnotations();
		}
	}

	public static <A extends Annotation> A getAnnotation(final Class<?> clazz, final Class<A> annotation) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return clazz.getAnnotation(annotation);
			}
		} else {
			return clazz.getAnnotation(annotation);
		}
	}

	public static Annotation[] getAnnotations(Class<?> clazz) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return clazz.getAnnotations();
			}
		} else {
			return clazz.getAnnotations();
		}
	}

	public static <A extends Annotation> A getAnnotation(final Method method, final Class<A> annotation) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return method.getAnnotation(annotation);
			}
		} else {
			return method.getAnnotation(annotation);
		}
	}

	public static Annotation[] getAnnotations(Method method) {
		if (FeaturesLang.SyncAnnotations.isActive()) {
			synchronized (sLockAnnotation) {
				return method.getAnnotations();
			}
		} else {
			return method.getAnnotations();
		}
	}
}
