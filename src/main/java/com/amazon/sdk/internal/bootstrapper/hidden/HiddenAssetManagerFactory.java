package com.amazon.sdk.internal.bootstrapper.hidden;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.amazon.sdk.internal.bootstrapper.ResourceScanner;
import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing the local asset manager that the bootstrapper
 * uses to find and load resources provided by SDK jars. It does this by using some reflected
 * methods to bind a local asset manager for the bootstrapper.
 */
public class HiddenAssetManagerFactory {

    private static final String LOGGER_TAG = "HiddenAssetManagerFactory";
	/**
	 * All reflected handles are resolved once in newInstance, so a missing hidden member fails at
	 * creation rather than midway through building an asset manager.
	 */
	private final Method mMakeStringBlocksMethod;
	private final Method mSetConfigurationMethod;
	private final Field mSystemAssetManagerField;
	private final Constructor<AssetManager> mAssetManagerConstructor;
	private final Method mAddAssetPathMethod;
	private final HiddenResources mResources;
	private final String mSourceDir;

    private final ResourceScanner mResourceScanner;

	public static HiddenAssetManagerFactory newInstance(final Context context) throws HiddenAccessException {
		try {
			// Static field holding the system-wide AssetManager; only setAsSystemAssetManager
			// writes it.
			final Field systemAssetManagerField = AssetManager.class.getDeclaredField("sSystem");
			systemAssetManagerField.setAccessible(true);

			final Constructor<AssetManager> assetManagerConstructor = AssetManager.class.getConstructor();

			final Method makeStringBlocksMethod = AssetManager.class.getDeclaredMethod("makeStringBlocks", boolean.class);
			makeStringBlocksMethod.setAccessible(true);

			// The argument list must match the platform signature exactly, seventeen parameters,
			// or lookup throws NoSuchMethodException.
			final Method setConfigurationMethod = AssetManager.class
					.getMethod("setConfiguration", int.class, int.class, String.class,
							int.class, int.class, int.class, int.class, int.class,
							int.class, int.class, int.class, int.class, int.class, int.class, int.class,
							int.class, int.class);

			final Method addAssetPathMethod = AssetManager.class
					.getDeclaredMethod("addAssetPath",
							String.class);

			final HiddenResources resources = HiddenResources.newInstance(context);

			final ResourceScanner resourceScanner = ResourceScanner.newInstance(context);

			final String sourceDir = context.getApplicationInfo().sourceDir;

			return new HiddenAssetManagerFactory(assetManagerConstructor, systemAssetManagerField,
					makeStringBlocksMethod, setConfigurationMethod,
					addAssetPathMethod, resources, resourceScanner, sourceDir);
		} catch (Exception ex) {
			// Any lookup failure, including those from HiddenResources or ResourceScanner,
			// surfaces as one HiddenAccessException.
			throw new HiddenAccessException("Failed while setting up hidden methods", ex);
		}
	}

	private HiddenAssetManagerFactory(final Constructor<AssetManager> assetManagerConstructor,
			final Field systemAssetManagerField, final Method makeStringBlocksMethod,
			final Method setConfigurationMethod, final Method addAssetPathMethod,
			final HiddenResources resources, final ResourceScanner resourceScanner, final String sourceDir) {
		super();
		mAssetManagerConstructor = assetManagerConstructor;
		mSystemAssetManagerField = systemAssetManagerField;
		mMakeStringBlocksMethod = makeStringBlocksMethod;
		mSetConfigurationMethod = setConfigurationMethod;
		mAddAssetPathMethod = addAssetPathMethod;
		mResources = resources;
		mResourceScanner = resourceScanner;
		mSourceDir = sourceDir;
	}

    /**
     * Installs a local asset manager holding the exportable library assets together with
     * the shared resource packages found by {@link ResourceScanner}.
     */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void addSharedResourcesToAssetManagers(final List<AmazonLibraryMetadata> amazonLibraries) throws HiddenAccessException {
		// Library paths come first so they precede the scanned resource packages in the new asset
		// manager.
		final List<String> assetPaths = getExportableAssets(amazonLibraries);
		// A null or empty library list leaves the current asset manager untouched.
		if (assetPaths == null || assetPaths.isEmpty()) {
			return;
		}
		// Mutates assetPaths in place; the returned list is the same object.
		addRequiredLibraries(assetPaths);
		createAssetManager(assetPaths).setAsLocalAssetManager();
	}

	/**
	 * Parses the given list of {@link AmazonLibraryMetadata} and determines the
	 * paths (in order) that need added to the resources.
	 * @param amazonLibraries List of {@link AmazonLibraryMetadata} to process
	 */
	private static List<String> getExportableAssets(final List<AmazonLibraryMetadata> amazonLibraries) {
		// Null signals "nothing to do" to callers, distinct from an empty list only in origin.
		if (amazonLibraries == null) {
			return null;
		}

		final List<String> assetPaths = new ArrayList<String>();
		for (AmazonLibraryMetadata library : amazonLibraries) {
			if (library.shouldExportResources()) {
				assetPaths.add(library.getPath());
			}
		}

		return assetPaths;
	}

	/**
	 * Replaces the local asset manager with one holding only the exportable library assets.
	 *
	 * @param amazonLibraries List of the new libraries and resources
	 * @throws HiddenAccessException If any of the reflected calls fails
	 */
	public void replaceSharedResources(final List<AmazonLibraryMetadata> amazonLibraries)
			throws HiddenAccessException {
		final List<String> assetPaths = getExportableAssets(amazonLibraries);
		if (assetPaths == null || assetPaths.isEmpty()) {
			return;
		}

		// Unlike addSharedResourcesToAssetManagers, scanned resource packages are not appended
		// here.
		createAssetManager(assetPaths).setAsLocalAssetManager();
	}

	/**
	 * Appends the shared resource packages found by
	 * {@link ResourceScanner#scanResourcePackages()} to the given asset paths.
	 *
	 * @param assetPaths The list of new asset paths
	 * @return The list of assetPaths for the new asset manager
	 */
	private List<String> addRequiredLibraries(List<String> assetPaths) {
		final List<String> amazonResourcePackages = mResourceScanner.scanResourcePackages();
		assetPaths.addAll(amazonResourcePackages);
		return assetPaths;
	}

	/**
	 * Creates a new asset manager to be used with our hidden resources object. The passed in
	 * <code>assetPaths</code> should already be in order. If using asset paths directly from
	 * {@link AmazonLibraryMetadata} you will need to use {@link List#addAll(java.util.Collection)}
	 * for any application resources paths you wish to add.
	 * @param assetPaths The list of new asset paths
	 * @return The hidden wrapper for the asset manager
	 * @throws HiddenAccessException If any of the reflected calls fails
	 */
	public HiddenAssetManager createAssetManager(final List<String> assetPaths)
			throws HiddenAccessException {
		// Order matters: configuration before paths, and string blocks only after every path is
		// added.
		final HiddenAssetManager hiddenSharedAssetManager = invokeConstructorAssetManager();
		hiddenSharedAssetManager.setConfiguration();
		for (String assetPath : assetPaths) {
			// Each path is added in list order; a failure stops here and no partial manager is
			// installed.
			hiddenSharedAssetManager.addAssetPath(assetPath);
		}
		hiddenSharedAssetManager.makeStringBlocks();

		return hiddenSharedAssetManager;
	}

	private HiddenAssetManager invokeConstructorAssetManager()
			throws HiddenAccessException {
		try {
			final AssetManager am = mAssetManagerConstructor.newInstance();
			final HiddenAssetManager hiddenAssetManager = new HiddenAssetManager(am);

			return hiddenAssetManager;
		} catch (Exception ex) {
			throw new HiddenAccessException("Unable to construct a new asset manager.", ex);
		}
	}

	/**
	 * Wraps an {@link AssetManager} and drives its hidden methods.
	 */
	public class HiddenAssetManager {
		final AssetManager mAssetManager;

		HiddenAssetManager(AssetManager assetManager) {
			mAssetManager = assetManager;
		}

		public AssetManager getAssetManager() {
			return mAssetManager;
		}

		public void addAssetPath(final String assetPath) throws HiddenAccessException {
			try {
				mAddAssetPathMethod.invoke(mAssetManager, assetPath);
			} catch (Exception ex) {
				throw new HiddenAccessException("Unable to add asset to the asset path", ex);
			}
		}

		public void setConfiguration() throws HiddenAccessException {
			final int sdkInt = getSdkIntUsingHiddenMethod();
			// Pre-release builds report one below the SDK level they target
			final int sdk = ("REL".equals(getVersionCodenameUsingHiddenMethod())) ? sdkInt : sdkInt + 1;

			try {
				// Only the final SDK-version argument is set; every other configuration field is
				// zero or null.
				mSetConfigurationMethod.invoke(mAssetManager, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, sdk);
			} catch (Exception ex) {
				throw new HiddenAccessException("Unable to set configuration of asset manager", ex);
			}
		}

		public void makeStringBlocks() throws HiddenAccessException {
			try {
				// Runs after all asset paths are added so string pools cover every package.
				mMakeStringBlocksMethod.invoke(mAssetManager, false);
			} catch (Exception ex) {
				throw new HiddenAccessException("Unable to setup string resources for asset manager", ex);
			}
		}

		public void setAsSystemAssetManager() throws HiddenAccessException {
			try {
				// Static field, so the target argument is ignored; this replaces the manager for
				// the whole process.
				mSystemAssetManagerField.set(AssetManager.class, mAssetManager);
			} catch (Exception ex) {
				throw new HiddenAccessException("Unable to set asset manager for current context.", ex);
			}
		}

		public void setAsLocalAssetManager() throws HiddenAccessException {
			mResources.setLocalAssetManager(mAssetManager);
		}
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	private int getSdkIntUsingHiddenMethod() {
		return Build.VERSION.SDK_INT;
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	private String getVersionCodenameUsingHiddenMethod() {
		return Build.VERSION.CODENAME;
	}
}
