package de.brilaro.supportiety.supportiety_client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is machine generated and shall never been edited manually since it contains build information about the
 * current bundle.<br>
 * It contains the following information simply as a Map only: <br> <ul> <li>client compile
 * date</li> <li>compiling user id</li> <li>git properties of the HEAD changeset</li> </ul> <br> Additionally,
 * the class contains the current changelog of the software/application which is assumed to be maintained
 * continiously. <br> Finally this class contains information about licenses which are used by external libraries or
 * components.
 */
public class Bundle {

    /**
     * Build metadata and changelog, filled once in the static initializer and exposed as read-only
     * maps.
     */
    private static final Map<String, String> sProperties;
    private static final Map<String, String> sLog;
    private static final List<Map<String, String>> sLicenses;


    static {
        // A TreeMap keeps the keys in sorted order when the map is listed.
        Map<String, String> tmp = new TreeMap<String, String>();
        tmp.put("Bundle-Name", "client");
        tmp.put("Bundle-SymbolicName", "de.brilaro.supportiety");
        tmp.put("Bundle-ManifestVersion", "2");
        tmp.put("Bundle-Description", "Supportiety client API");
        tmp.put("Bundle-Version", "2.0");
        tmp.put("Bundle-Activator", "");
        tmp.put("Bundle-git-commit", "0e5d4dfbbb6db12a7a0ff47064bbeb14e97b6b5d");
        tmp.put("Bundle-git-branch", "master");
        tmp.put("Bundle-git-consistent", "false");
        tmp.put("Bundle-git-remotetrackingbranch", "origin/master");
        tmp.put("Bundle-git-remoteorigin", "/scm/git/projects_vendor");
        tmp.put("Bundle-compile-user", "builduser");
        tmp.put("Bundle-compile-date", "Fri Jun 06 17:01:22 CEST 2014");

        // Wrapped so that callers of getProperties cannot change the shared map.
        sProperties = Collections.unmodifiableMap(tmp);

        //go on adding the change log here...
        tmp = new TreeMap<String, String>();
        final List<License> licenses = new ArrayList<License>();
        tmp.put("1.0", "Initial version.");

        //go on adding licenses here...
        licenses.add(new License("vendor custom license", "supportietyclient", "bundle", "http://vendor.example",
                "", "Vendor Software GmbH"));

        // The changelog maps a version key to its description; as a TreeMap it is ordered by
        // string comparison, so "10.0" sorts before "2.0".
        sLog = Collections.unmodifiableMap(tmp);
        sLicenses = convert(licenses);
    }

    /**
     * Each license becomes an unmodifiable map, and the list itself is unmodifiable too, so
     * getLicenses exposes nothing mutable.
     */
    private static List<Map<String, String>> convert(List<License> license) {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>(license.size());
        for (int i = 0; i < license.size(); i++) {
            final License license1 = license.get(i);
            final Map<String, String> stringStringMap = license1.asMap();
            ret.add(stringStringMap);
        }
        return Collections.unmodifiableList(ret);
    }

    public static Map<String, String> getProperties() {
        return sProperties;
    }

    public static Map<String, String> getChangeLog() {
        return sLog;
    }

    /**
     * returns an immutable license list for 3rd party library licenses
     */
    public static List<Map<String, String>> getLicenses() {
        return sLicenses;
    }

    private static final class License {
        private final String name;
        private final String description;
        private final String type;
        private final String link;
        private final String fullLicense;
        private final String author;

        private License(String name, String description, String type, String link, String fullLicense, String author) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.link = link;
            this.fullLicense = fullLicense;
            this.author = author;
        }

        public String getName() {
            return name;
        }

        public String getModuleDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getLink() {
            return link;
        }

        public String getFullLicense() {
            return fullLicense;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * These keys are what getLicenses consumers read, so renaming one changes the public data.
         */
        public Map<String, String> asMap() {
            final Map<String, String> ret = new TreeMap<String, String>();
            ret.put("name", getName());
            ret.put("module", getModuleDescription());
            ret.put("type", getType());
            ret.put("link", getLink());
            ret.put("fulllicense", getFullLicense());
            ret.put("author", getAuthor());
            return Collections.unmodifiableMap(ret);
        }
    }
}
