/*
 * Holds fixed build metadata for the library as read-only static data: a property map, a changelog
 * and a list of license descriptions, all built once in the static initializer. Properties and
 * changelog are TreeMaps wrapped as unmodifiable, so callers see keys in sorted string order and
 * any put throws UnsupportedOperationException. Licenses are written as private License objects
 * and flattened by convert into unmodifiable string maps before being exposed, so callers never
 * see the License type.
 */
package de.brilaro.xlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bundle
{
   private final static Map<String, String> sProperties;

   private final static Map<String, String> sLog;

   private final static List<Map<String, String>> sLicenses;

   static
   {
      Map<String, String> props = new TreeMap<String, String>();
      props.put("Bundle-Name", "xlog");
      props.put("Bundle-SymbolicName", "de.brilaro");
      props.put("Bundle-ManifestVersion", "2");
      props.put("Bundle-Description", "An xml based and quite heavyweight logging framework. This is very useful if you have to log structured data.");
      props.put("Bundle-Version", "1.5");
      props.put("Bundle-Activator", "");
      props.put("Bundle-git-commit", "");
      props.put("Bundle-git-branch", "");
      props.put("Bundle-git-consistent", "true");
      props.put("Bundle-git-remotetrackingbranch", "");
      props.put("Bundle-git-remoteorigin", "");
      props.put("Bundle-compile-user", "builduser");
      props.put("Bundle-compile-date", "Mon Mar 24 14:46:32 CET 2014");
      sProperties = Collections.unmodifiableMap(props);

      // Changelog keys compare as strings, not as version numbers: "1.0" < "1.2" < "1.3" < "1.4"
      // here, but a later key "1.10" would sort before "1.2".
      Map<String, String> log = new TreeMap<String, String>();
      List<License> licenses = new ArrayList<Bundle.License>();
      log.put("1.0", "Initial version.");
      log.put("1.2", "Updated to new gradle release");
      log.put("1.3", "Distribution for perfectly clear");
      log.put("1.4", "fixed versions in dependencies");

      // Arguments map by position: the second one is stored as the description and appears under
      // the "module" key, and the fifth (empty here) appears under "fulllicense".
      licenses.add(new License("Example Vendor custom license", "xlog", "bundle", "http://vendor.example", "", "Example Vendor"));

      sLog = Collections.unmodifiableMap(log);
      sLicenses = convert(licenses);
   }

   /**
    * Turns each License into its map form in list order, so the result has the same size and order
    * as the input; an empty input yields an empty unmodifiable list.
    */
   private static List<Map<String, String>> convert(List<License> licenses)
   {
      List<Map<String, String>> tmp = new ArrayList<Map<String, String>>(licenses.size());
      for (int l = 0; l < licenses.size(); l++)
      {
         tmp.add(licenses.get(l).asMap());
      }
      return Collections.unmodifiableList(tmp);
   }

   /**
    * Returns the same shared unmodifiable map on every call.
    */
   public static Map<String, String> getProperties()
   {
      return sProperties;
   }

   public static Map<String, String> getChangeLog()
   {
      return sLog;
   }

   public static List<Map<String, String>> getLicenses()
   {
      return sLicenses;
   }

   private final static class License
   {
      private final String name;
      private final String description;
      private final String type;
      private final String link;
      private final String fullLicense;
      private final String author;

      private License(String name, String moduleDescription, String type, String link, String fulllicense, String author)
      {
         super();
         this.name = name;
         this.description = moduleDescription;
         this.type = type;
         this.link = link;
         this.fullLicense = fulllicense;
         this.author = author;
      }

      public String getName()
      {
         return name;
      }

      public String getModuleDescription()
      {
         return description;
      }

      public String getType()
      {
         return type;
      }

      public String getLink()
      {
         return link;
      }

      public String getFullLicense()
      {
         return fullLicense;
      }

      public String getAuthor()
      {
         return author;
      }

      /**
       * Builds the view returned by getLicenses; the TreeMap yields keys alphabetically (author,
       * fulllicense, link, module, name, type), and a null field is stored as a null value.
       */
      public Map<String, String> asMap()
      {
         Map<String, String> tmp = new TreeMap<String, String>();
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
