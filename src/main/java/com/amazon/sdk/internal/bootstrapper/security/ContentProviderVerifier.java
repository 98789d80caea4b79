package com.amazon.sdk.internal.bootstrapper.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.util.Log;

/**
 * Decides whether a content provider authority may be trusted by checking the signing certificates
 * of the package that owns it.
 */
public class ContentProviderVerifier {
    
    private static final String LOGGER_TAG = "ContentProviderVerifier";

    /**
     * The android package manager
     */
    private final PackageManager mPackageManager;

    /**
     * The package verifier to be used for verifying the package that's associated
     * with the content provider.
     */
    private final PackageVerifier mPackageVerifier;

    /**
     * Create a new instance with the context.
     * @param context the android service context.
     * @return an instance of this class
     */
    public static ContentProviderVerifier newInstance(Context context) {
        PackageVerifier packageVerifier = PackageVerifier.newInstance(context);
        return new ContentProviderVerifier(context.getPackageManager(), packageVerifier);
    }

    /**
     * The constructor required for instantiation.
     * @param packageManager the package manager
     * @param packageVerifier the package verifier.
     */
    ContentProviderVerifier(PackageManager packageManager, PackageVerifier packageVerifier) {
        // Both collaborators are required; a null is rejected with no message.
        if (packageManager == null || packageVerifier == null) {
            throw new IllegalArgumentException();
        }
        this.mPackageManager = packageManager;
        this.mPackageVerifier = packageVerifier;

    }

    /**
     * Return true if the content provider is trusted.
     * <p/>
     * The content provider is trusted if the package associated
     * with the content provider can be trusted by the package
     * verifier.
     * @param authority the authority of the content provider
     * @return true if the content provider is trusted.
     */
    public boolean verifyContentProviderIsTrusted(String authority) {

        // Flags of 0 request no extra provider details; only the owning package name is needed.
        ProviderInfo providerInfo = mPackageManager.resolveContentProvider(authority, 0);
        if (providerInfo != null) {
            // Trust rests entirely on the package's signatures, not on the authority string.
            boolean trusted = mPackageVerifier.verifyPackageIsTrusted(providerInfo.packageName);
            Log.i(LOGGER_TAG, "Content provider " + authority + " is " + (trusted ? "trusted" : "not trusted"));
            return trusted;
        }
        
        // An authority that resolves to no installed provider is treated as untrusted.
        Log.e(LOGGER_TAG, "No content provider found with authority: " + authority);
        return false;
    }

}
