package com.amazon.sdk.internal.bootstrapper.manifest;

import android.content.res.XmlResourceParser;
import android.util.Log;

/**
 * Object representation of the enable-feature XML element found in the AndroidManifest.xml.
 * EnableFeatureTag expects the following xml:
 *
 * <pre>
 * <enable-feature  android:name="android.hardware.location" android:required="true"/>
 * </pre>
 *
 * See the documentation for more details.
 */
public class EnableFeatureTag {
    private static final String LOGCAT_TAG = "EnableFeatureTag";

    private static final String ENABLE_FEATURE_TAG_NAME = "enable-feature";
    private static final String USES_LIBRARY_TAG_NAME = "uses-library";
    private static final String AMAZON_LEGACY_NAMESPACE = "http://schemas.amazon.com/apk/res/android";
    private static final String AMAZON_NAMESPACE = "http://schemas.android.com/apk/res/amazon";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final String m_name;
    private final boolean m_isRequired;

    /**
     * Creates a new instance of EnableFeatureTag for the given XmlResourceParser.
     *
     * @param parser The XmlResourceParser for which you want to return the EnableFeatureTag
     * @return the EnableFeatureTag for the given XmlResourceParser
     */
    public static EnableFeatureTag newInstance(XmlResourceParser parser) {
        String name = null;
        Boolean isRequired = null;

        if (isCurrentTag(parser)) {
            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                String attributeName = parser.getAttributeName(i);
                if ("name".equals(attributeName)) {
                    if (name != null) {
                        throw new IllegalArgumentException(
                                "The 'name' attribute cannot appear more than once in the 'enable-feature' tag.");
                    }
                    name = parser.getAttributeValue(i);
                } else if ("required".equals(attributeName)) {
                    if (isRequired != null) {
                        throw new IllegalArgumentException(
                                "The 'required' attribute cannot appear more than once in the 'enable-feature' tag.");
                    }
                    isRequired = Boolean.valueOf(parser.getAttributeValue(i));
                } else {
                    // Unlike amazon-library, any unknown attribute is an error here, not a
                    // warning.
                    throw new IllegalArgumentException("Unknown attribute for 'enable-feature': " + attributeName);
                }
            }

            // Force the 'uses-library' enable-feature tag to be 'required' if the required value wasn't provided.
            isRequired = isRequired == null? USES_LIBRARY_TAG_NAME.equals(parser.getName()) : isRequired;

            Log.d(LOGCAT_TAG, "enable-feature tag found: { name = " + name + ", isRequired = " + isRequired + " }");

        } else {
            throw new IllegalArgumentException("Cannot create EnableFeatureTag from this XML element: "
                    + parser.getName());
        }

        return new EnableFeatureTag(name, isRequired);
    }

    /**
     * Returns true if the xml parser is currently on the EnableFeatureTag element; false otherwise.
     *
     * @param parser the XmlResourceParser parser to check for EnableFeatureTag
     * @return true if the xml parser is currently on the EnableFeatureTag element; false otherwise.
     */
    public static boolean isCurrentTag(XmlResourceParser parser) {
        if (parser == null) {
            throw new IllegalArgumentException("parser cannot be null");
        }

        // enable-feature must carry one of the two Amazon namespaces; with any other namespace it
        // is logged and not matched.
        if (ENABLE_FEATURE_TAG_NAME.equals(parser.getName())) {
            if (    AMAZON_NAMESPACE.equals(parser.getNamespace())
                    || AMAZON_LEGACY_NAMESPACE.equals(parser.getNamespace())) {
                return true;
            } else {
                logIncorrectNamespace(parser.getName(), parser.getNamespace());
            }
        }

        if (USES_LIBRARY_TAG_NAME.equals(parser.getName())) {
            String namespace = parser.getNamespace();
            // uses-library is accepted with no namespace, an empty namespace, or the Android
            // namespace; any other namespace is logged and rejected.
            if ( namespace != null && !namespace.isEmpty() && !ANDROID_NAMESPACE.equals(namespace)) {
                logIncorrectNamespace(parser.getName(), parser.getNamespace());
            } else {
                return true;
            }
        }

        return false;
    }

    private static void logIncorrectNamespace(String tagName, String namespace) {
        Log.w(LOGCAT_TAG, String.format("Found <%s> tag with the incorrect namespace of '%s'. Skipping processing...",
                tagName,
                namespace));
    }


    private EnableFeatureTag(String name, Boolean isRequired) {
        // A tag without a name, or with an empty one, throws here, after its attributes have
        // already been read.
        if (name == null || name.length() <= 0) {
            throw new IllegalArgumentException(
                    "The 'name' attribute for <enable-feature> cannot be empty");
        }
        m_name = name;
        m_isRequired = isRequired;

    }

    /**
     * Returns the name of the enable-feature tag.
     *
     * @return the name of the enable-feature tag.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns whether the feature associated with the enable-feature tag is required or not.
     *
     * @return whether the feature associated with the enable-feature tag is required or not.
     */
    public boolean isRequired() {
        return m_isRequired;
    }
}
