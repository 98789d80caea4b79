/*
 * Loads a runtime class by name through the Context's class loader and calls its static
 * newInstance(Context). It keeps the object that call returns, together with its no-argument run
 * method, so run can be called later. Both methods are made accessible, so they need not be
 * public. Any failure during lookup or creation becomes a HiddenAccessException that names the
 * class.
 */
package com.amazon.sdk.support;

import android.content.Context;

import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;

import java.lang.reflect.Method;

/**
 * Reaches the enable-feature runtime of the bootstrap library by reflection, once that library is
 * on the class path.
 */
class HiddenEnableFeatureRuntime {
    /**
     * The class must already be loadable by the Context's class loader, or loadClass fails in
     * newInstance.
     */
    private static final String RUNTIME_CLASS = "com.amazon.sdk.internal.bootstrapper.EnableFeatureRuntime";
    private final Object mRuntime;
    private final Method mRun;

    private HiddenEnableFeatureRuntime(Object runtime, Method run) {
        mRuntime = runtime;
        mRun = run;
    }

    static HiddenEnableFeatureRuntime newInstance(Context context) throws HiddenAccessException {
        try {
            Class<?> clazz = context.getClassLoader().loadClass(RUNTIME_CLASS);
            Method create = clazz.getDeclaredMethod("newInstance", Context.class);
            create.setAccessible(true);
            Method run = clazz.getDeclaredMethod("run");
            run.setAccessible(true);
            // The receiver is null because newInstance is invoked as a static method.
            return new HiddenEnableFeatureRuntime(create.invoke(null, context), run);
        } catch (Exception e) {
            throw new HiddenAccessException("cannot create " + RUNTIME_CLASS, e);
        }
    }

    void run() throws Exception {
        // An exception thrown inside run reaches the caller wrapped in an
        // InvocationTargetException.
        mRun.invoke(mRuntime);
    }
}
