/*
 * Holds a context's Resources object and its private mAssets field, so setLocalAssetManager can
 * swap the AssetManager those Resources read from. HiddenAssetManagerFactory reaches this through
 * HiddenAssetManager.setAsLocalAssetManager.
 */
package com.amazon.sdk.internal.bootstrapper.hidden;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * This class encapsulates accessing any resources the bootstrapper needs.
 */
public class HiddenResources {
	private final Resources m_resources;
	private final Field m_localAssetField;

	public static HiddenResources newInstance(final Context context) throws HiddenAccessException {
		try {
			// The field is looked up on Resources itself, because getDeclaredField on a runtime
			// subclass would not find a field declared in its superclass.
			final Class<?> resourcesClazz = Class.forName("android.content.res.Resources");
			final Resources resources = context.getResources();
			final Field localAssetManagerField = resourcesClazz.getDeclaredField("mAssets");
			localAssetManagerField.setAccessible(true);

			return new HiddenResources(resources, localAssetManagerField);
		} catch (Exception ex) {
			throw new HiddenAccessException("Failed while setting up hidden methods", ex);
		}
	}

	private HiddenResources(final Resources resources, final Field localAssetManagerField) {
		super();
		m_resources = resources;
		m_localAssetField = localAssetManagerField;
	}

	public void setLocalAssetManager(final AssetManager assetManager) throws HiddenAccessException {
		try {
			// Only this one Resources instance is changed; other Resources objects keep their own
			// AssetManager.
			m_localAssetField.set(m_resources, assetManager);
		} catch (Exception ex) {
			throw new HiddenAccessException("Unable to set asset manager for current context.", ex);
		}
	}
}
