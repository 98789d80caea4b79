/*
 * Builds a dex path element by reflection through the element class's declared constructor taking
 * (File, boolean, File, DexFile). Only this construction step is overridden, and the ZipFile
 * argument goes unused.
 */
package com.amazon.sdk.internal.bootstrapper.hidden.impl;

import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexElements;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.zip.ZipFile;

/**
 * Wraps all the hidden fields for the DexPathList.Element class. This is used
 * for 4.3 devices.
 */
public class HiddenDexElementsImpl4_3 extends HiddenDexElements {
    public HiddenDexElementsImpl4_3(Object[] dexFiles, Class<? extends Object> dexElementClass) {
        super(dexFiles, dexElementClass);
    }

    @Override
    protected Object createDexElement(File dexFileNameFile, ZipFile zipFile, DexFile dexFile) throws HiddenAccessException {
        try {
            // The primitive boolean.class is required here; Boolean.class would not match the
            // declared parameter.
            Constructor<? extends Object> constructor = m_dexElementClass.
                    getDeclaredConstructor(File.class, boolean.class, File.class, DexFile.class);
            constructor.setAccessible(true);
            // The literal false is autoboxed, and newInstance unboxes it for the boolean
            // parameter; the dex file path fills both File slots.
            return constructor.newInstance(dexFileNameFile, false, dexFileNameFile, dexFile);
        } catch (Exception e) {
            // Wrong argument types, a missing constructor or a failing constructor all surface as
            // this exception.
            throw new HiddenAccessException("Unable to create a dex element", e);
        }
    }
}
