/*
 * Builds a dex path element by reflection: it finds the element class's declared constructor
 * taking (File, ZipFile, DexFile) and calls it with the three arguments unchanged. The array and
 * element class are handed to the superclass, and this class overrides only the element-building
 * hook.
 */
package com.amazon.sdk.internal.bootstrapper.hidden.impl;

import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexElements;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.zip.ZipFile;

/**
 * Wraps all the hidden fields for the DexPathList.Element class.
 */
public class HiddenDexElementsImpl extends HiddenDexElements {
    public HiddenDexElementsImpl(Object[] dexFiles, Class<? extends Object> dexElementClass) {
        super(dexFiles, dexElementClass);
    }
    
    @Override
    protected Object createDexElement(File dexFileNameFile, ZipFile zipFile, DexFile dexFile) throws HiddenAccessException {
        try {
            // getDeclaredConstructor also finds non-public constructors, but the parameter types
            // must match exactly.
            Constructor<? extends Object> constructor = m_dexElementClass.
                    getDeclaredConstructor(File.class, ZipFile.class, DexFile.class);
            // Without this, newInstance on a non-public constructor throws IllegalAccessException.
            constructor.setAccessible(true);
            return constructor.newInstance(dexFileNameFile, zipFile, dexFile);
        } catch (Exception e) {
            // Any reflective failure, including one thrown inside the constructor, is rethrown
            // with its cause kept.
            throw new HiddenAccessException("Unable to create a dex element", e);
        }
    }
}
