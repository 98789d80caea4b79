/*
 * Wraps the array of dex path entries read from a class loader's path list and picks a
 * version-specific subclass that knows how to build a new entry. HiddenDexPathList.getDexElements
 * creates it through newInstance. pathAlreadyInserted compares a path against the "file" of each
 * existing entry. addDexElementToBackOfNewArray returns an extended copy without touching the
 * wrapped array, so the copy only takes effect once a caller stores it, for example with
 * HiddenDexPathList.setDexElements.
 */
package com.amazon.sdk.internal.bootstrapper.hidden;

import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.VersionManager;
import com.amazon.sdk.internal.bootstrapper.hidden.impl.HiddenDexElementsImpl;
import com.amazon.sdk.internal.bootstrapper.hidden.impl.HiddenDexElementsImpl4_2_2;
import com.amazon.sdk.internal.bootstrapper.hidden.impl.HiddenDexElementsImpl4_3;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.zip.ZipFile;

/**
 * This class encapsulates accessing the dexElements portion of <code>DexPathList</code>
 * for use during the bootstrap process.
 */
public abstract class HiddenDexElements {

	private static final String LOGGER_TAG = "HiddenDexElements";

	final Object[] m_dexElements;
	protected final Class<? extends Object> m_dexElementClass;

	static HiddenDexElements newInstance(Object[] dexElements) {
		if (dexElements == null) {
			throw new IllegalArgumentException("dexElements cannot be null");
		}

		// The array's component type is used both to find the "file" field and to allocate a new
		// array of the same element type, so the copy can be stored back into the original field.
		final Class<? extends Object> dexElementTypeClazz = dexElements.getClass().getComponentType();
		// Checks run from the newest version down, because a 4.3 device also passes the 4.2.2
		// check and must still get the 4.3 implementation.
		if (VersionManager.getInstance().isGreaterThanOrEqualToVersion43()) {
			return new HiddenDexElementsImpl4_3(dexElements, dexElementTypeClazz);
		} else if (VersionManager.getInstance().isGreaterThanOrEqualToVersion422()) {
			return new HiddenDexElementsImpl4_2_2(dexElements, dexElementTypeClazz);
		} else {
			return new HiddenDexElementsImpl(dexElements, dexElementTypeClazz);
		}
	}

	protected HiddenDexElements(Object[] dexElements, Class<? extends Object> dexElementClass) {
		m_dexElements = dexElements;
		m_dexElementClass = dexElementClass;
	}

	public boolean pathAlreadyInserted(final String path) throws HiddenAccessException {
		try {
			// Both sides are canonicalized so that equivalent spellings match, e.g.
			// "/data/x/../lib.jar" and "/data/lib.jar".
			final String canonicalPath = new File(path).getCanonicalPath();
			// A missing "file" field, or any failure reading it, is caught below and rethrown as
			// HiddenAccessException.
			final Field file = m_dexElementClass.getDeclaredField("file");
			file.setAccessible(true);
			if (m_dexElements != null && m_dexElements.length != 0) {
				for (Object element : m_dexElements) {
					final File f = (File) file.get(element);
					Log.d(LOGGER_TAG, "path element found: " + f.getAbsolutePath());
					if (f != null && canonicalPath.equals(f.getCanonicalPath())) {
						return true;
					}
				}
			} else {
				Log.d(LOGGER_TAG, "dex elements length is 0");
				return false;
			}

			return false;
		} catch (Exception ex) {
			throw new HiddenAccessException(ex);
		}
	}

	/**
	 * Builds a copy of the dex elements array with a new element added at the back.
	 *
	 * @return The new array that contains the exact same elements except with an extra element added to the back of the array
	 */
	public Object addDexElementToBackOfNewArray(File path, ZipFile zipFile, DexFile classDex) throws HiddenAccessException {
		try {
			// With 3 elements the new array has length 4: indexes 0 to 2 are copied in order and
			// the new element goes to index 3, so existing entries keep their positions.
			final int dexElementsLength = m_dexElements.length;
			final int newDexElementsLength = dexElementsLength + 1;
			final Object newDexElements = Array.newInstance(m_dexElementClass, newDexElementsLength);
			System.arraycopy(m_dexElements, 0, newDexElements, 0, dexElementsLength);
			Object newDexElement = createDexElement(path, zipFile, classDex);
			Array.set(newDexElements, newDexElementsLength - 1, newDexElement);
			return newDexElements;
		} catch (Exception ex) {
			throw new HiddenAccessException(ex);
		}
	}

	protected abstract Object createDexElement(File path, ZipFile zipFile, DexFile classDex) throws HiddenAccessException;
}
