/*
 * Looks up one library by package name through a content provider at a fixed authority, and turns
 * the first matching row into AmazonLibraryMetadata. newInstance asks ContentProviderVerifier
 * about the authority first and refuses to build a client when the answer is false.
 * newInstanceWithoutProviderVerification skips that check. A client holds only the Context, and
 * each lookup asks it for a fresh ContentResolver.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryModel;
import com.amazon.sdk.internal.bootstrapper.security.AmazonSupportSecurityException;
import com.amazon.sdk.internal.bootstrapper.security.ContentProviderVerifier;

/**
 * Looks platform libraries up by package name in the content provider of the platform's delivery
 * package, after checking that the provider is trusted.
 */
public class AmazonPlatformContentResolverClient {
    static final String AUTHORITY = "com.amazon.sdk.delivery";
    private static final Uri LIBRARIES = Uri.parse("content://" + AUTHORITY + "/" + AmazonLibraryModel.MODEL_TABLE_NAME);

    private final Context mContext;

    private AmazonPlatformContentResolverClient(Context context) {
        mContext = context;
    }

    /**
     * The verification runs once, when the client is built, and not again on each query; a false
     * answer throws, so no client exists.
     */
    public static AmazonPlatformContentResolverClient newInstance(Context context) throws AmazonSupportSecurityException {
        if (!ContentProviderVerifier.newInstance(context).verifyContentProviderIsTrusted(AUTHORITY)) {
            throw new AmazonSupportSecurityException("content provider " + AUTHORITY + " is not trusted");
        }
        return new AmazonPlatformContentResolverClient(context);
    }

    public static AmazonPlatformContentResolverClient newInstanceWithoutProviderVerification(Context context) {
        return new AmazonPlatformContentResolverClient(context);
    }

    /**
     * @return the library of that package name, or null when the platform has none
     */
    public AmazonLibraryMetadata getLibrary(String packageName) {
        // A null projection returns all columns, and packageName is bound as the only argument of
        // the model's selection, with no sort order.
        Cursor cursor = mContext.getContentResolver().query(LIBRARIES, null, AmazonLibraryModel.PACKAGE_NAME_SELECTION,
                new String[]{packageName}, null);
        // A null cursor gets the same answer as no matching row.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, so extra rows for the same package name are ignored; the
            // finally closes the cursor even when newInstance throws.
            return cursor.moveToFirst() ? AmazonLibraryMetadata.newInstance(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
