package de.brilaro.lib.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * utility to handle the pain with reflection
 */
public class Reflection {
	/**
	 * WARNING: this is expensive!
	 */
	public static String getCallTrace() {
		Exception ex = null;
		try {
			// The exception is thrown only to capture the current stack.
			throw new RuntimeException();
		} catch (Exception e) {
			ex = e;
		}
		return GlobalExceptionHandler.getStackTrace(ex);
	}
	
	/**
	 * calls the given method
	 */
	public static Object invoke(Object obj, String method, Object...params) {
		try {
			Class<?>[] paramTypes = new Class<?>[params.length];
			Class<?>[] rawTypes = new Class<?>[params.length];
			for (int i = 0, n=paramTypes.length; i < n; i++) {
				// Parameter types come from the runtime classes, so null arguments throw and
				// subclass arguments must match exactly. Boolean, Integer and Long are mapped to
				// their primitive types first; the boxed types are tried if that finds nothing.
				Class<?> c =params[i].getClass();
				rawTypes[i] = c;
				if (c == Boolean.class)
					paramTypes[i] = boolean.class;
				else if (c == Integer.class)
					paramTypes[i] = int.class;
				else if (c == Long.class)
					paramTypes[i] = long.class;
				else
					paramTypes[i] = c;
			}
			// Only methods declared on the object's own class are found, not inherited ones.
			Method m;
			try {
				m = obj.getClass().getDeclaredMethod(method,paramTypes);
			} catch (NoSuchMethodException e) {
				m = obj.getClass().getDeclaredMethod(method,rawTypes);
			}
			m.setAccessible(true);
			Object result = m.invoke(obj,params);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e); //rethrow as unchecked exception
		} 		
	}
	
	/**
	 * Returns the referenced value of an object within an inner class 
	 */
	public static Object getOuterInstance(Object o) {
		// Reads the synthetic outer-reference field; it returns null if no field of that name
		// exists.
		return getFieldValue(o, "this$0", null);
	}
	
	/**
	 * sets the field within the parent path
	 * this parses the path and dives in the object hierarchy
	 *
		class Company {
			Content content;
		}
		class Content { 
			Person owner;
		}
		class Person { 
			Address address;
		}
		class Address { 
			String zipCode;
		}
	 	use path "content/owner/address/zipCode" to access the zipCode within Company
	 */
	public static void setFieldValue(Object o, String path, Object value) {
		String[] fields = StringUtils.split(path, '/');
		Object parent = o;

		String curFieldName;
		fieldLoop: for (int i = 0,n=fields.length; i < n; i++) {
			curFieldName = fields[i];
			try {
				// Each step resolves the field on the runtime class of the current value; a null
				// intermediate value causes an exception, which is then logged.
				Field curField = getField(parent.getClass(), curFieldName);
				curField.setAccessible(true);
				if (i == fields.length-1) {
					curField.set(parent, value);
				} else {
					Object fvalue = curField.get(parent);
					parent = fvalue;
				}
			} catch (Exception e) {
				LogFactory.getRootLogger().e(Reflection.class, e, "Can't access the field "+curFieldName+" on "+parent);
				// On any failure, the rest of the path is skipped after logging, and nothing is
				// set.
				break fieldLoop;
			} 
		}
	}

	/**
	 * reads the field within the parent path, see setFieldValue;
	 * returns defaultValue if a field can't be accessed
	 */
	public static Object getFieldValue(Object o, String path, Object defaultValue) {
		String[] fields = StringUtils.split(path, '/');

		Object parent = o;

		String curFieldName;
		for (int i = 0,n=fields.length; i < n; i++) {
			curFieldName = fields[i];
			try {
				Field curField = getField(parent.getClass(), curFieldName);
				curField.setAccessible(true);
				Object value = curField.get(parent);
				parent = value;
			} catch (Exception e) {
				LogFactory.getRootLogger().e(Reflection.class, e, "Can't access the field "+curFieldName+" on "+parent);
				return defaultValue;
			} 
		}

		return parent;
	}

	/**
	 * Searches superclasses too, so private fields inherited from a parent are found.
	 */
	public static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass == null) {
				throw e;
			} else {
				return getField(superClass, fieldName);
			}
		}
	}
}
