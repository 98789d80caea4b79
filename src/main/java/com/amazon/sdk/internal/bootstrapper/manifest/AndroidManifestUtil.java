package com.amazon.sdk.internal.bootstrapper.manifest;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAssetManagerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides utility methods for working with the AndroidManifest.xml
 * file for an application.
 *
 * You can read the Android Manifest of the application itself or of any given APK
 * using this API.
 */
public class AndroidManifestUtil {
    private static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";
    private static final String LOGCAT_TAG = "AndroidManifestUtil";

    // Cached list of Android OS provided features
    private static Set<String> sAndroidPlatformFeatures = null;

    /**
     * Returns the list of enable-feature tags found in your own Android Manifest.
     *
     * @return the list of enable-feature tags found in your own Android Manifest.
     */
    public static List<EnableFeatureTag> getEnableFeatureElements(Context context) {
        return getEnableFeatureElements(context, context.getAssets());
    }

    /**
     * Returns the list of enable-feature tags found in the Android Manifest of the APK found at
     * the given full APK path.
     *
     * @param context the context from which to access the asset manager.
     * @param fullAPKPath the full file path of the APK.
     * @return the list of enable-feature tags found in the Android Manifest for the given APK
     * @throws HiddenAccessException
     *          If an error occurred invoking private Android platform methods via reflection.
     */
    public static List<EnableFeatureTag> getEnableFeatureElements(Context context, String fullAPKPath) throws HiddenAccessException {
        AssetManager assets = createAssetManagerFromExternalPath(context, fullAPKPath);
        try {
            return getEnableFeatureElements(context, assets);
        } finally {
            assets.close();
        }
    }

    /**
     * Returns the list of enable-feature tags found in the Android Manifest of the given asset manager.
     *
     * @param context the context used to look up the platform's features.
     * @param assets the asset manager holding the Android Manifest.
     *
     * @return the list of enable-feature tags found in the Android Manifest of the given asset manager.
     */
    private static List<EnableFeatureTag> getEnableFeatureElements(Context context, AssetManager assets) {
        LinkedList<EnableFeatureTag> features = new LinkedList<EnableFeatureTag>();
        XmlResourceParser xml = null;
        try {
            xml = createAndroidManifestXmlParser(assets);
            fastForwardUntilManifestTag(xml);
            fastForwardUntilApplicationTag(xml);

            // The depth of the application element bounds the search so that tags outside it are
            // never treated as features.
            int applicationTagDepth = xml.getDepth();
            while (fastForwardUntilNextFeatureTagFound(xml, applicationTagDepth)) {
                EnableFeatureTag feature = EnableFeatureTag.newInstance(xml);
                // Features provided by the platform itself are skipped.
                if (!isPlatformFeature(context, feature)) {
                    features.add(feature);
                }
            }
        } catch (IOException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } catch (XmlPullParserException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }

        return features;
    }

    /**
     * Returns true if the given <enable-feature> tag is for a feature that's provided by the
     * Android platform itself; false otherwise.
     *
     * @param context the context to access against.
     * @param feature the feature to check if it's provided by the Android platform
     *
     * @return true if the given <enable-feature> tag is for a feature that's provided by the
     * Android platform itself; false otherwise.
     */
    private static boolean isPlatformFeature(Context context, EnableFeatureTag feature) {
        if (getPlatformFeatures(context).contains(feature.getName())) {
            Log.i(LOGCAT_TAG, String.format("Ignoring feature %s because it's provided by the platform",
                    feature.getName()));
            return true;
        }
        return false;
    }

    /**
     * Returns a hash of the list of features that are provided by the Android platform itself.
     *
     * @param context the context whose package manager is queried.
     * @return a hash of the list of features that are provided by the Android platform itself.
     */
    private static Set<String> getPlatformFeatures(Context context) {
        // The platform's system shared library names are read once, and a null result is stored as
        // an empty set so later calls do not query again.
        if (AndroidManifestUtil.sAndroidPlatformFeatures == null) {
            String[] systemSharedLibraryNames = context.getPackageManager().getSystemSharedLibraryNames();
            if (systemSharedLibraryNames == null) {
                // Just to be extra safe.
                AndroidManifestUtil.sAndroidPlatformFeatures = new HashSet<String>();
            } else {
                AndroidManifestUtil.sAndroidPlatformFeatures = new HashSet<String>(Arrays.asList(systemSharedLibraryNames));
            }
        }
        return AndroidManifestUtil.sAndroidPlatformFeatures;
    }

    /**
     * Returns the package of the full APK path
     *
     * @param context the context to access against.
     * @param fullAPKPath the full file path of the APK
     * @return the package of the full APK path
     */
    public static String getPackageNameFromApk(Context context, String fullAPKPath) {
        // Returns null rather than throwing when the APK cannot be opened or its manifest lacks a
        // package attribute.
        String packageName = null;
        AssetManager assets = null;
        XmlResourceParser xml = null;
        try {
            assets = createAssetManagerFromExternalPath(context, fullAPKPath);
            xml = createAndroidManifestXmlParser(assets);
            fastForwardUntilManifestTag(xml);
            packageName = getPackageNameFromManifestTag(xml);
        } catch (IOException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } catch (XmlPullParserException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } catch (HiddenAccessException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
            if (assets != null) {
                assets.close();
            }
        }

        return packageName;
    }

    /**
     * Returns the package name associated with the manifest tag.
     *
     * @param xml the XmlResourceParser which should be on the 'manifest' element
     * @return the package name associated with the manifest tag
     *
     * @throws XmlPullParserException
     *              If the 'package' attribute was not found.
     */
    private static String getPackageNameFromManifestTag(XmlResourceParser xml) throws XmlPullParserException {
        for(int i = 0; i < xml.getAttributeCount(); ++i) {
            String attributeName = xml.getAttributeName(i);
            if ("package".equals(attributeName)) {
                return xml.getAttributeValue(i);
            }
        }

        throw new XmlPullParserException(String.format("Missing required package field on element: %s", xml.getName()));
    }

    /**
     * Returns the first amazon-library tag found in the Android Manifest for the given APK.
     * @param context the context from which to create the asset manager.
     * @param fullAPKPath the full file path of the APK.
     * @return the first amazon-library tag found in the Android Manifest for the given APK; null if it doesn't exist
     */
    public static AmazonLibraryTag getAmazonLibraryTagFromApk(Context context, String fullAPKPath) {
        AmazonLibraryTag amazonLibraryTag = null;
        AssetManager assets = null;
        XmlResourceParser xml = null;
        try {
            assets = createAssetManagerFromExternalPath(context, fullAPKPath);
            xml = createAndroidManifestXmlParser(assets);
            fastForwardUntilManifestTag(xml);
            // The package name must be read while the parser is still on the manifest element,
            // because the next steps move it forward.
            String packageName = getPackageNameFromManifestTag(xml);
            fastForwardUntilApplicationTag(xml);
            fastForwardUntilAmazonLibraryTag(xml);
            amazonLibraryTag = AmazonLibraryTag.newInstance(xml, packageName);
        } catch (IOException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } catch (XmlPullParserException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } catch (HiddenAccessException e) {
            Log.e(LOGCAT_TAG, "Error processing AndroidManifest", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
            if (assets != null) {
                assets.close();
            }
        }

        return amazonLibraryTag;
    }

    /**
     * Creates a new asset manager from the external APK path.
     *
     * @param context the context from which to create the new asset manager from.
     * @param fullAPKPath The full local APK path
     * @return a new asset manager from the external APK path.
     * @throws HiddenAccessException
     *              If an error occurred invoking private Android platform methods via reflection.
     */
    private static AssetManager createAssetManagerFromExternalPath(Context context, String fullAPKPath)
            throws HiddenAccessException {
        // Builds an asset manager whose only path is the given APK, so the manifest opened from it
        // belongs to that APK.
        return HiddenAssetManagerFactory.newInstance(context).createAssetManager(Collections.<String>singletonList(fullAPKPath)).getAssetManager();
    }

    /**
     * Creates a new XmlResourceParser for the Android Manifest from the given asset manager.
     *
     * @param assets the asset manager to create the XmlResourceParser from.
     * @return a new XmlResourceParser for the Android Manifest from the given asset manager.
     * @throws IOException
     */
    private static XmlResourceParser createAndroidManifestXmlParser(AssetManager assets) throws IOException {
        XmlResourceParser xml = assets.openXmlResourceParser(ANDROID_MANIFEST_FILENAME);
        return xml;
    }

    /**
     * Fast forwards the xml parser until the <manifest> tag is found; if it's not found,
     * then an exception is thrown.
     * @param xml XmlResourceParser parser to read from. changes the state of the parser as a side-effects.
     * @throws XmlPullParserException
     *          If the current position doesn't point to the <manifest> tag for the Android Manifest.
     * @throws IOException
     */
    private static void fastForwardUntilManifestTag(XmlResourceParser xml) throws XmlPullParserException, IOException {
        // Starts at -1 so the loop always calls next() at least once before testing the event.
        int eventType = -1;
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = xml.next();
        }

        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("No start tag found for <manifest>");
        }
        // Only the first start tag is examined; if it is not manifest, the search fails instead of
        // scanning further.
        if (!isManifestTag(xml)) {
            throw new XmlPullParserException("First tag expected to be the <manifest> tag.");
        }
    }

    /**
     * Fast forwards the xml parser until our <application> tag is found; if it's not found, then
     * an exception is thrown.
     *
     * @param xml XmlResourceParser parser to read from. changes the state of the parser as a side-effects.
     *
     * @throws XmlPullParserException
     *          If no <application> tag is found inside the <manifest> tag.
     * @throws IOException
     */
    private static void fastForwardUntilApplicationTag(XmlResourceParser xml) throws XmlPullParserException, IOException {
        int eventType = -1;
        int manifestDepth = xml.getDepth();
        // Stops on the application start tag, on the manifest end tag (an END_TAG at or above
        // manifest depth), or at end of document. Only the last two are failures.
        while (    eventType != XmlPullParser.END_DOCUMENT
                &&  (eventType != XmlPullParser.END_TAG || xml.getDepth() > manifestDepth)
                &&  (eventType != XmlPullParser.START_TAG || !isApplicationTag(xml))) {
            eventType = xml.next();
        }

        if (eventType == XmlPullParser.END_DOCUMENT || (XmlPullParser.END_TAG == eventType)) {
            throw new XmlPullParserException("No application tag was not found");
        }
    }

    /**
     * Fast forwards the given XmlResourceParser to the next valid EnableFeatureTag. Returns false if
     * we've reached the end of document or the end of the application element.
     *
     * @param xml XmlResourceParser parser to read from. changes the state of the parser as a side-effects.
     * @param applicationTagDepth the tree depth of the application tag
     *
     * @return false if we've reached the end of document or the end of the application element; true otherwise.
     *
     * @throws IOException
     * @throws XmlPullParserException
     *          Thrown if the xml could not be parsed.
     *
     * @see com.amazon.sdk.internal.bootstrapper.manifest.EnableFeatureTag
     */
    private static boolean fastForwardUntilNextFeatureTagFound(XmlResourceParser xml, int applicationTagDepth) throws IOException, XmlPullParserException {
        int eventType = -1;

        // Each call resumes after the previous feature tag; it stops at the application end tag,
        // whose depth equals applicationTagDepth.
        while (   eventType != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || xml.getDepth() > applicationTagDepth)) {

            eventType = xml.next();
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    if (EnableFeatureTag.isCurrentTag(xml)) {
                        return true;
                    } else {
                        // This tag was not a feature tag; skip it and its children.
                        fastForwardUntilTagClose(xml);
                    }
                    break;

                default:
                    // End tags below the application tag and text are skipped; the loop
                    // condition stops at the end of the application tag or document.
                    break;
            }
        }

        return false;
    }

    /**
     * Fast forwards the cursor of the XmlResourceParser until the
     * amazon-library tag is found; if it's not found, then an exception is thrown.
     *
     * @param xml XmlResourceParser parser to read from. changes the state of the parser as a side-effects.
     *
     * @throws IOException
     * @throws XmlPullParserException
     *          Thrown if the xml could not be parsed or no amazon-library tag was found.
     */
    private static void fastForwardUntilAmazonLibraryTag(XmlResourceParser xml) throws IOException, XmlPullParserException {
        int eventType = -1;
        // Must be called while the parser is on the application start tag, because its depth is
        // taken as the boundary.
        int applicationTagDepth = xml.getDepth();
        while (eventType != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || xml.getDepth() > applicationTagDepth)
                && (eventType != XmlPullParser.START_TAG || !isAmazonLibraryTag(xml))) {
            eventType = xml.next();
        }

        if (eventType == XmlPullParser.END_DOCUMENT || (XmlPullParser.END_TAG == eventType)) {
            throw new XmlPullParserException("Unable to find an amazon-library tag");
        }
    }

    /**
     * Returns true if the xml parser is currently on the amazon-library tag element; false otherwise.
     * @param xml the xml pull parser to act on.
     * @return true if the xml parser is currently on the amazon-library tag element; false otherwise.
     */
    private static boolean isAmazonLibraryTag(XmlResourceParser xml) {
        return AmazonLibraryTag.isCurrentTag(xml);
    }

    /**
     * Fast forwards the xml cursor until the end tag of the current element has been
     * found or the end of document is found. Nested elements are skipped.
     *
     * @param xml XmlResourceParser parser to read from. changes the state of the parser as a side-effects.
     *
     * @throws XmlPullParserException
     *              thrown if the xml parser couldn't parse the xml.
     * @throws IOException
     */
    private static void fastForwardUntilTagClose(XmlResourceParser xml) throws XmlPullParserException, IOException {
        // Recurses into each nested start tag, so the first END_TAG reached at this level closes
        // the current element; it also stops at end of document.
        int eventType;
        do  {
            eventType = xml.next();
            if (XmlPullParser.END_DOCUMENT == eventType || XmlPullParser.END_TAG == eventType) {
                break;
            } else  if (eventType == XmlPullParser.START_TAG) {
                fastForwardUntilTagClose(xml);
            } else {
                // keep scrolling
            }
        } while (true);
    }

    /**
     * Returns a boolean indicating whether the xml parser is currently on the <manifest> element.
     *
     * @param xml  XmlResourceParser parser to check.
     * @return true if the xml parser is currently on the <manifest> element, false otherwise.
     */
    private static boolean isManifestTag(XmlResourceParser xml) {
        if (xml == null) {
            throw new IllegalArgumentException("parser cannot be null");
        }

        return "manifest".equals(xml.getName());
    }

    /**
     * Returns a boolean indicating whether the xml parser is currently on the <application> element.
     *
     * @param xml  XmlResourceParser parser to check.
     * @return true if the xml parser is currently on the <application> element, false otherwise.
     */
    private static boolean isApplicationTag(XmlResourceParser xml) {
        if (xml == null) {
            throw new IllegalArgumentException("parser cannot be null");
        }

        return "application".equals(xml.getName());
    }
}
