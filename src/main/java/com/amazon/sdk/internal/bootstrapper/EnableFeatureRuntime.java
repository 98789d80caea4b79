/*
 * Finds the libraries that a manifest's enable-feature elements ask for, follows each library's
 * own manifest to collect its dependencies, then puts those library paths on the classpath and
 * gives their resources to the asset managers. There are two entry points. runViaBootstrap serves
 * the running app and turns every failure into a log entry and an AlertManager error rather than a
 * thrown exception. initService starts from a "service_"-prefixed library, replaces shared
 * resources instead of adding them, and returns that library's file. Collection is depth-first
 * into one LinkedHashSet, so each library appears once, in first-found order, with each library
 * ahead of the dependencies it brings in.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.exception.RequiredLibraryNotFoundException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAssetManagerFactory;
import com.amazon.sdk.internal.bootstrapper.manifest.AndroidManifestUtil;
import com.amazon.sdk.internal.bootstrapper.manifest.EnableFeatureTag;
import com.amazon.sdk.internal.bootstrapper.security.AmazonSupportSecurityException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class EnableFeatureRuntime {
    private static final String LOGGER_TAG = "EnableFeatureRuntime";

    private final Context mContext;
    private final ClasspathManager mClasspathManager;
    private final HiddenAssetManagerFactory mAssetManagerFactory;
    private final AmazonPlatformContentResolverClient mPlatformClient;

    private EnableFeatureRuntime(Context context, ClasspathManager classpathManager, HiddenAssetManagerFactory assetManagerFactory,
                                 AmazonPlatformContentResolverClient platformClient) {
        mContext = context;
        mClasspathManager = classpathManager;
        mAssetManagerFactory = assetManagerFactory;
        mPlatformClient = platformClient;
    }

    /**
     * Builds the runtime with a platform client made without provider verification, then runs it;
     * the catches go from specific to general, and the final Exception catch also takes runtime
     * exceptions, so nothing propagates to the caller.
     */
    public static void runViaBootstrap(Context context) {
        try {
            EnableFeatureRuntime runtime = EnableFeatureRuntime.newInstance(context,
                    AmazonPlatformContentResolverClient.newInstanceWithoutProviderVerification(context));
            runtime.run();
        } catch (HiddenAccessException e) {
            Log.e(LOGGER_TAG, "Unable to initialize application.", e);
            AlertManager.handleError(context, "Unable to initialize application.");
        } catch (AmazonSupportSecurityException e) {
            Log.e(LOGGER_TAG, "Unable to verify trusted library source.", e);
            AlertManager.handleError(context, "Unable to verify trusted library source.");
        } catch (IOException e) {
            Log.e(LOGGER_TAG, "Unable to access libraries.", e);
            AlertManager.handleError(context, "Unable to access libraries.");
        } catch (ClasspathManagerException e) {
            Log.e(LOGGER_TAG, "Unable to load libraries on the classpath.", e);
            AlertManager.handleError(context, "Unable to load libraries on the classpath.");
        } catch (RequiredLibraryNotFoundException e) {
            Log.e(LOGGER_TAG, "Unable to find required libraries.", e);
            AlertManager.handleError(context, "Unable to find required libraries.");
        } catch (Exception e) {
            Log.e(LOGGER_TAG, "Unknown error occurred.", e);
            AlertManager.handleError(context, "Unknown error occurred.");
        }
    }

    /**
     * Uses the verifying AmazonPlatformContentResolverClient.newInstance, unlike runViaBootstrap;
     * only the static initService reaches this overload.
     */
    private static EnableFeatureRuntime newInstance(Context context) throws HiddenAccessException, AmazonSupportSecurityException {
        return newInstance(context, AmazonPlatformContentResolverClient.newInstance(context));
    }

    private static EnableFeatureRuntime newInstance(Context context, AmazonPlatformContentResolverClient platformClient) throws HiddenAccessException,
            AmazonSupportSecurityException {
        ClasspathManager classpathManager = ClasspathManager.newInstance(context);
        HiddenAssetManagerFactory assetManagerFactory = HiddenAssetManagerFactory.newInstance(context);
        return new EnableFeatureRuntime(context, classpathManager, assetManagerFactory, platformClient);
    }

    /**
     * Classpath entries are added before shared resources, from the same ordered list, so both see
     * libraries in dependency-discovery order.
     */
    void run() throws HiddenAccessException, ClasspathManagerException, AmazonSupportSecurityException, RequiredLibraryNotFoundException, IOException {
        List<EnableFeatureTag> topLevelFeatures = AndroidManifestUtil.getEnableFeatureElements(mContext);
        List<AmazonLibraryMetadata> libs = getLibrariesForFeatures(topLevelFeatures);
        mClasspathManager.addPathListToClasspath(libs);
        mAssetManagerFactory.addSharedResourcesToAssetManagers(libs);
    }

    /**
     * @return The path to the service's APK
     */
    static File initService(Context context, String serviceName) throws HiddenAccessException,
            ClasspathManagerException, AmazonSupportSecurityException, RequiredLibraryNotFoundException, IOException {
        // Each call builds a fresh runtime, so no library set is shared between calls.
        return EnableFeatureRuntime.newInstance(context).initService(serviceName);
    }

    private File initService(String serviceName) throws HiddenAccessException, ClasspathManagerException, AmazonSupportSecurityException,
            RequiredLibraryNotFoundException, IOException {
        List<AmazonLibraryMetadata> libs = getLibrariesForService(serviceName);
        mClasspathManager.addPathListToClasspath(libs);
        mAssetManagerFactory.replaceSharedResources(libs);
        // Index 0 is the service library because getLibrariesForService seeds the set with it
        // before any dependency, and the set keeps insertion order.
        return new File(libs.get(0).getPath()); // assuming that the topmost library is the .apk of the service itself
    }

    private List<AmazonLibraryMetadata> getLibrariesForFeatures(List<EnableFeatureTag> topLevelFeatures) throws IOException,
    RequiredLibraryNotFoundException, AmazonSupportSecurityException, HiddenAccessException {
        // The set drops repeated libraries while keeping discovery order; copying it to a list
        // gives callers an indexable result.
        LinkedHashSet<AmazonLibraryMetadata> libraries = new LinkedHashSet<AmazonLibraryMetadata>();
        getLibrariesForFeatures(topLevelFeatures, libraries);
        return new ArrayList<AmazonLibraryMetadata>(libraries);
    }

    private List<AmazonLibraryMetadata> getLibrariesForService(String serviceName) throws IOException, AmazonSupportSecurityException,
    RequiredLibraryNotFoundException, HiddenAccessException {
        // The lookup key is the service name with a "service_" prefix, so "maps" is looked up as
        // "service_maps"; a missing service always fails, since there is no optional form.
        AmazonLibraryMetadata serviceLibrary = mPlatformClient.getLibrary("service_" + serviceName);
        if (serviceLibrary == null) {
            throw new RequiredLibraryNotFoundException(serviceName, "Required service not found: " + serviceName);
        }

        // Seeding the set with the service library marks it as visited, so a dependency that
        // enables it again is neither added twice nor searched again.
        LinkedHashSet<AmazonLibraryMetadata> libraries = new LinkedHashSet<AmazonLibraryMetadata>(Collections.singletonList(serviceLibrary));
        List<EnableFeatureTag> features = AndroidManifestUtil.getEnableFeatureElements(mContext, serviceLibrary.getPath());
        getLibrariesForFeatures(features, libraries);

        return new ArrayList<AmazonLibraryMetadata>(libraries);
    }

    /**
     * Retrieves the list of dependent libraries recursively.
     */
    private void getLibrariesForFeatures(List<EnableFeatureTag> features, LinkedHashSet<AmazonLibraryMetadata> libraries) throws IOException,
            RequiredLibraryNotFoundException, AmazonSupportSecurityException, HiddenAccessException {
        // The set is both the output and the visited record across all recursion levels, which is
        // what stops cycles: if A enables B and B enables A, the visit to B finds A already
        // present and stops.
        for (EnableFeatureTag topLevelFeature : features) {
            try {
                AmazonLibraryMetadata library = mPlatformClient.getLibrary(topLevelFeature.getName());
                if (library == null) {
                    // A missing optional library is skipped silently, with no log entry and no
                    // dependencies followed.
                    if (topLevelFeature.isRequired()) {
                        throw new RequiredLibraryNotFoundException(topLevelFeature.getName(), "Required library not found: "
                                + topLevelFeature.getName());
                    }
                } else {
                    if (!libraries.contains(library)) {
                        // The library joins the set before its own dependencies are searched, so
                        // it stays in the result even if a failure in that search is later skipped
                        // by this loop's catch.
                        libraries.add(library);
                        List<EnableFeatureTag> nestedDeps = AndroidManifestUtil.getEnableFeatureElements(mContext, library.getPath());
                        getLibrariesForFeatures(nestedDeps, libraries);
                    }
                }
            } catch (AmazonSupportSecurityException e) {
                // If a non-required library is not verified, then treat it as it wasn't installed
                if (topLevelFeature.isRequired()) {
                    // A RequiredLibraryNotFoundException from a nested level is not caught here,
                    // so a missing required dependency of an optional library still fails the
                    // whole call.
                    throw e;
                } else {
                    Log.w(LOGGER_TAG, "Unable to verify non-required library (" + topLevelFeature.getName() + "). Skipping...", e);
                }
            } catch (IOException e) {
                // If a non-required library is not read, then treat it as it wasn't installed
                if (topLevelFeature.isRequired()) {
                    // An IOException raised deeper, while reading an optional library's
                    // dependencies, lands here and is logged and skipped under that library's own
                    // optional status.
                    throw e;
                } else {
                    Log.w(LOGGER_TAG, "Unable to read non-required library (" + topLevelFeature.getName() + "). Skipping...", e);
                }
            }
        }
    }
}
