/*
 * Builds fixed bundle metadata once, when the class loads, in the static initializer: a property
 * map, a changelog keyed by version string, and a list of license records. Each License is turned
 * into a map by convert. The getters return these shared instances, which are unmodifiable, so any
 * caller that tries to change them gets UnsupportedOperationException.
 */
package de.brilaro.keyvalue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle {
	private static final Map<String, String> sProperties;
	private static final Map<String, String> sLog;
	private static final List<Map<String, String>> sLicenses;

	static {
		// A TreeMap, so iterating getProperties yields the keys in alphabetical order rather than
		// in the order they are put here.
		Map<String, String> tmp = new TreeMap<String, String>();
		tmp.put("Bundle-Name", "keyvalue");
		tmp.put("Bundle-SymbolicName", "de.brilaro");
		tmp.put("Bundle-ManifestVersion", "2");
		tmp.put("Bundle-Description", "This bundle contains a transactional key-value store API and some basic implementations for it.");
		tmp.put("Bundle-Version", "1.5");
		tmp.put("Bundle-Activator", "");
		tmp.put("Bundle-git-commit", "");
		tmp.put("Bundle-git-branch", "");
		tmp.put("Bundle-git-consistent", "true");
		tmp.put("Bundle-git-remotetrackingbranch", "");
		tmp.put("Bundle-git-remoteorigin", "");
		tmp.put("Bundle-compile-user", "builder");
		tmp.put("Bundle-compile-date", "Fri Mar 07 14:39:56 CET 2014");
		// Wrapped only after every put; tmp is never exposed, so the returned view cannot change
		// later.
		sProperties = Collections.unmodifiableMap(tmp);

		// Version keys compare as strings, so "1.10" would sort before "1.2".
		Map<String, String> changeLog = new TreeMap<String, String>();
		List<License> licenses = new ArrayList<License>();

		// log entries
		changeLog.put("1.0", "Initial version.");
		changeLog.put("1.2", "Updated to new gradle release");
		changeLog.put("1.3", "Distribution for example client");
		changeLog.put("1.4", "fixed versions in dependencies");
		// licenses
		licenses.add(new License("Example Vendor custom license", "keyvalue", "bundle", "http://vendor.example", "", "Example Vendor"));

		sLog = Collections.unmodifiableMap(changeLog);
		// Must run after every License is added, because convert copies each one into a map at
		// this point.
		sLicenses = convert(licenses);
	}
	
	/**
	 * Presizes the list to the license count and maps each License through asMap; an empty input
	 * gives an empty unmodifiable list.
	 */
	private static List<Map<String, String>> convert(List<License> licenses) {
		List<Map<String, String>> tmp = new ArrayList<Map<String, String>>(licenses.size());
		for (int i = 0; i < licenses.size(); i++) {
			tmp.add(licenses.get(i).asMap());
		}
		return Collections.unmodifiableList(tmp);
	}


	public static Map<String, String> getProperties() {
		return sProperties;
	}

	public static Map<String, String> getChangeLog() {
		return sLog;
	}

	public static List<Map<String, String>> getLicenses() {
		return sLicenses;
	}
	
	/**
	 * Private value holder, built only in the static block and exposed to callers only through
	 * asMap.
	 */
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
		 * Uses fixed lowercase keys ("module" holds the description); being a TreeMap, it iterates
		 * author, fulllicense, link, module, name, type. Empty-string values are kept, not
		 * dropped.
		 */
		public Map<String, String> asMap() {
			TreeMap<String, String> tmp = new TreeMap<String, String>();
			tmp.put("name", getName());
			tmp.put("module", getModuleDescription());
			tmp.put("type", getType());
			tmp.put("link", getLink());
			tmp.put("fulllicense", getFullLicense());
			tmp.put("author", getAuthor());
			return Collections.unmodifiableMap(tmp);
		}
	}
}
