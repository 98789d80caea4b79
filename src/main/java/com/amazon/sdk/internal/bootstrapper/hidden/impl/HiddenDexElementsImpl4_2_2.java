/*
 * Builds a dex path element by reflection through the element class's declared constructor taking
 * (File, File, DexFile). Unlike the sibling that matches a (File, ZipFile, DexFile) constructor,
 * it has no use for the ZipFile.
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
 * for 4.2.2 devices.
 */
public class HiddenDexElementsImpl4_2_2 extends HiddenDexElements {
    public HiddenDexElementsImpl4_2_2(Object[] dexFiles, Class<? extends Object> dexElementClass) {
        super(dexFiles, dexElementClass);
    }

    @Override
    protected Object createDexElement(File dexFileNameFile, ZipFile zipFile, DexFile dexFile) throws HiddenAccessException {
        try {
            // The zipFile argument is ignored because this constructor signature has no ZipFile
            // parameter.
            Constructor<? extends Object> constructor = m_dexElementClass.
                    getDeclaredConstructor(File.class, File.class, DexFile.class);
            constructor.setAccessible(true);
            // The same dex file path is passed for both File parameters.
            return constructor.newInstance(dexFileNameFile, dexFileNameFile, dexFile);
        } catch (Exception e) {
            // A missing constructor or any other reflective failure ends up here, wrapped.
            throw new HiddenAccessException("Unable to create a dex element", e);
        }
    }
}
