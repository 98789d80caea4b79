/*
 * Uses reflection to reach a class loader's private path list and its dexElements array.
 * getInstance resolves both fields once. getDexElements and setDexElements reuse them to read the
 * current array or replace it wholesale.
 */
package com.amazon.sdk.internal.bootstrapper.hidden;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;

/**
 * This class encapsulates accessing the dexElements portion of <code>DexPathList</code>
 * for use during the bootstrap process.
 */
public class HiddenDexPathList {

	private static final String LOGGER_TAG = "HiddenDexPathList";

	private final Object m_dexPathList;
	private final Field m_dexElementsField;

	public static HiddenDexPathList getInstance(ClassLoader classLoader) throws HiddenAccessException {
		if (classLoader == null) {
			throw new IllegalArgumentException("classloader cannot be null");
		}

		try {
			// The field is declared on PathClassLoader's superclass, so reading it from a loader
			// of an unrelated type throws. That error is wrapped below.
			final Field pathListField = PathClassLoader.class.getSuperclass().getDeclaredField("pathList");
			pathListField.setAccessible(true);
			final Object dexPathList = pathListField.get(classLoader);
			if (dexPathList == null) {
				// This IllegalArgumentException is also caught by the generic handler and leaves
				// as HiddenAccessException.
				throw new IllegalArgumentException("dexPathList cannot be null");
			}

			final Field dexElementsField = dexPathList.getClass().getDeclaredField("dexElements");
			dexElementsField.setAccessible(true);
			return new HiddenDexPathList(dexPathList, dexElementsField);
		} catch (NoSuchFieldException ex) {
			throw new HiddenAccessException("DexPathList does not have expected field called dexElements.", ex);
		} catch (Exception ex) {
			throw new HiddenAccessException(ex);
		}
	}

	private HiddenDexPathList(Object dexPathList, Field dexElementsField) {
		m_dexPathList = dexPathList;
		m_dexElementsField = dexElementsField;
	}

	public HiddenDexElements getDexElements() throws HiddenAccessException {
		try {
			// The field is read on every call, so each wrapper reflects the array installed at
			// that moment, and older wrappers keep the old array.
			return HiddenDexElements.newInstance((Object[]) m_dexElementsField.get(m_dexPathList));
		} catch (Exception ex) {
			throw new HiddenAccessException(ex);
		}
	}

	public void setDexElements(Object newDexElementsArray) throws HiddenAccessException {
		if (newDexElementsArray == null) {
			throw new IllegalArgumentException("newDexElementsArray cannot be null");
		}

		try {
			// This replaces the array reference itself. An array of an incompatible type fails
			// here and is wrapped.
			m_dexElementsField.set(m_dexPathList, newDexElementsArray);
		} catch (Exception ex) {
			throw new HiddenAccessException(ex);
		}
	}
}
