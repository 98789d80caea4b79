package com.amazon.sdk.internal.bootstrapper.manifest;

import android.content.res.XmlResourceParser;
import android.util.Log;

/**
 * Object representation of the amazon-library xml tag found in the AndroidManifest.xml.
 * AmazonLibraryTag expects the following xml:
 *
 * <pre>
 * <amazon-library android:name="optional name"
 *      android:exportResources="true | false"
 *      android:classpathOrder="first | last"
 * />
 * </pre>
 *
 * See the documentation for more details.
 */
public class AmazonLibraryTag {
    /**
     * Both this namespace and AMAZON_NAMESPACE are accepted, so manifests written with either URI
     * are recognised.
     */
    private static final String AMAZON_LEGACY_NAMESPACE = "http://schemas.amazon.com/apk/res/android";
    private static final String AMAZON_NAMESPACE = "http://schemas.android.com/apk/res/amazon";
    private static final String AMAZON_LIBRARY_TAG_NAME = "amazon-library";
    private static final String LOGCAT_TAG = "AmazonLibraryTag";

    private final String mName;
    private final boolean mExportResources;
    private final ClasspathOrder mOrder;

    /**
     * Valid values for classpath order for where the library's classes should be placed
     * on the application's classpath.
     */
    public static enum ClasspathOrder {
        First,
        Last;

        /**
         * Matching ignores case, so "FIRST" and "First" both map to First; null or any other text
         * throws IllegalArgumentException.
         */
        public static ClasspathOrder fromValue(String value) {
            String message = String.format("Invalid classpath order '%s'; expected first or last", value);
            if (value == null) {
                throw new IllegalArgumentException(message);
            } else if ("first".equals(value.toLowerCase())) {
                return First;
            } else if ("last".equals(value.toLowerCase())) {
                return Last;
            } else {
                throw new IllegalArgumentException(message);
            }
        }
    }

    /**
     * Creates a new instance of AmazonLibraryTag for the given XmlResourceParser.
     *
     * @param parser The XmlResourceParser for which you want to return the AmazonLibraryTag
     * @param packageName the package the amazon-library tag appears in
     * @return the AmazonLibraryTag for the given XmlResourceParser
     */
    public static AmazonLibraryTag newInstance(XmlResourceParser parser, String packageName) {
        String name = null;
        Boolean exportResources = null;
        ClasspathOrder order = null;
        if (isCurrentTag(parser)) {
            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                String attributeName = parser.getAttributeName(i);
                if ("name".equals(attributeName)) {
                    if (name != null) {
                        throw new IllegalArgumentException(
                                "The 'name' attribute cannot appear more than once in the 'amazon-library' tag.");
                    }
                    name = parser.getAttributeValue(i);
                } else if ("exportResources".equals(attributeName)) {
                    if (exportResources != null) {
                        throw new IllegalArgumentException(
                                "The 'exportResources' attribute cannot appear more than once in the 'amazon-library' tag.");
                    }
                    // Boolean.valueOf yields true only for "true" ignoring case; any other value,
                    // including null, gives false.
                    exportResources = Boolean.valueOf(parser.getAttributeValue(i));
                } else if ("classpathOrder".equals(attributeName)) {
                    if (order != null) {
                        throw new IllegalArgumentException(
                                "The 'classpathOrder' attribute cannot appear more than once in the 'amazon-library' tag.");
                    }
                    order = ClasspathOrder.fromValue(parser.getAttributeValue(i));
                } else {
                    Log.w(LOGCAT_TAG, String.format("Ignoring unhandled attribute: %s", attributeName));
                }
            }
            // If the tag has no name and packageName is null or empty, the private constructor
            // rejects it.
            name = name != null ? name : packageName;
            exportResources = exportResources != null? exportResources.booleanValue() : false;
            order = order != null ? order : ClasspathOrder.Last;
            Log.d(LOGCAT_TAG, String.format("amazon-library tag found: { name = %s, exportResources = %s, classpathOrder = %s", name, exportResources, order));
        } else {
            throw new IllegalArgumentException("Cannot create AmazonLibraryTag from this XML element: "
                    + parser.getName());
        }
        return new AmazonLibraryTag(name, exportResources, order);
    }

    /**
     * Returns true if the xml parser is currently on the amazon-library tag element; false otherwise.
     *
     * @param parser the XmlResourceParser parser to check for the amazon-library tag
     * @return true if the xml parser is currently on the amazon-library tag element; false otherwise.
     */
    public static boolean isCurrentTag(XmlResourceParser parser) {
        if (parser == null) {
            throw new IllegalArgumentException("parser cannot be null");
        }

        // Both the tag name and one of the two accepted namespaces must match; a tag with no
        // namespace is not accepted.
        return AMAZON_LIBRARY_TAG_NAME.equals(parser.getName())
                &&( AMAZON_NAMESPACE.equals(parser.getNamespace()) || AMAZON_LEGACY_NAMESPACE.equals(parser.getNamespace()));
    }

    private AmazonLibraryTag(String name, boolean exportResources, ClasspathOrder order) {
        // Empty names are rejected, so getName never returns null or "".
        if (name == null || name.length() <= 0) {
            throw new IllegalArgumentException(
                    "The 'name' attribute for <amazon-library> cannot be empty");
        }

        this.mName = name;
        this.mExportResources = exportResources;
        this.mOrder = order;
    }

    /**
     * Returns the name of the amazon-library tag.
     *
     * @return the name of the amazon-library tag.
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Returns if the library's resources should be exported to the applications namespace or not.
     *
     * @return if the library's resources should be exported to the applications namespace or not.
     */
    public boolean shouldExportResources() {
        return mExportResources;
    }

    /**
     * Specifies where the library's classes should be placed on the application's classpath.
     * @return  where the library's classes should be placed on the application's classpath.
     */
    public ClasspathOrder getOrder() {
        return mOrder;
    }
}
