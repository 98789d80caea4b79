/*
 * Holds identifying data for one build: application id, build number and host, build time,
 * repository id, branch and commit, target and version name, plus an optional description and
 * install-package hash. A Build is filled either from single values, with the time given as a Date
 * or as text in BUILD_DATE_FORMAT, or from a JSON object whose keys match the field names, except
 * that the target sits under "buildTarget". pullDebugInformation writes the fields back out as
 * strings under matching keys, adding buildTimeFormat and leaving out the hash, with the target
 * written as "Target.NAME", the form Target.fromString accepts. Fields are protected and only read
 * here, and BuildBean adds setters.
 */
package de.brilaro.core.app;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.IDebugInformationProvider;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the information about the build (ci-environment) and maybe the
 * install package (md5-signature)
 */
public class Build implements IDebugInformationProvider, Serializable
{

   /**
    * The format used to format (and parse) the buildTime as a String
    */
   protected final static String BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mmZ";
   protected String applicationId;
   protected String buildNumber;
   protected String buildHost;
   protected Date buildTime;
   protected String buildRepoId;
   protected String buildRepoBranch;
   protected String buildRepoCommit;
   protected Target target;
   protected String versionName;

   /**
    * A free-text description about this release
    */
   protected String description;

   /**
    * The result of a hashing over the install package
    */
   protected String installPackageHashMD5;

   public Build(String applicationId, String buildNumber, String buildHost,
         String buildTimeString, String buildRepoId, String buildRepoBranch,
         String buildRepoCommit, Target target, String versionName)
   {
      super();
      this.applicationId = applicationId;
      this.buildNumber = buildNumber;
      this.buildHost = buildHost;
      SimpleDateFormat formater = new SimpleDateFormat(BUILD_DATE_FORMAT);
      try
      {
         this.buildTime = formater.parse(buildTimeString);
      }
      catch (ParseException e)
      {
         // Wrapped so this constructor declares no checked exception; unlike the JSON constructor,
         // a time string that does not match the pattern surfaces as a RuntimeException.
         throw new RuntimeException(e);
      }
      this.buildRepoId = buildRepoId;
      this.buildRepoBranch = buildRepoBranch;
      this.buildRepoCommit = buildRepoCommit;
      this.target = target;
      this.versionName = versionName;

      // Description starts as empty text and the hash as null until a BuildBean setter provides
      // them.
      description = "";
      installPackageHashMD5 = null;
   }

   public Build(String applicationId, String buildNumber, String buildHost,
         Date buildTime, String buildRepoId, String buildRepoBranch,
         String buildRepoCommit, Target target, String versionName)
   {
      super();
      this.applicationId = applicationId;
      this.buildNumber = buildNumber;
      this.buildHost = buildHost;
      // The Date is stored as passed, not copied, so later changes to that object show through
      // getBuildTime.
      this.buildTime = buildTime;
      this.buildRepoId = buildRepoId;
      this.buildRepoBranch = buildRepoBranch;
      this.buildRepoCommit = buildRepoCommit;
      this.target = target;
      this.versionName = versionName;
      description = "";
      installPackageHashMD5 = null;
   }

   public Build(String json) throws ParseException, JSONException
   {
      this(new JSONObject(json));
   }

   /**
    * Reads each field with optString under its own key; a buildTime not matching BUILD_DATE_FORMAT
    * lets the ParseException escape, and a buildTarget not of the form "target.<name>" in any
    * letter case makes fromString throw.
    */
   public Build(JSONObject json) throws ParseException, JSONException
   {
      applicationId = json.optString("applicationId");
      buildNumber = json.optString("buildNumber");
      buildHost = json.optString("buildHost");
      buildTime = new SimpleDateFormat(BUILD_DATE_FORMAT).parse(json.optString("buildTime"));
      buildRepoId = json.optString("buildRepoId");
      buildRepoBranch = json.optString("buildRepoBranch");
      buildRepoCommit = json.optString("buildRepoCommit");
      target = Target.fromString(json.optString("buildTarget"));
      versionName = json.optString("versionName");
      description = json.optString("description");
      installPackageHashMD5 = json.optString("installPackageHashMD5");
   }

   /**
    * Leaves every field null, description and hash included; BuildBean uses it to create an object
    * that is filled later through setters.
    */
   protected Build()
   {

   }

   public String getApplicationId()
   {
      return applicationId;
   }

   public String getBuildNumber()
   {
      return buildNumber;
   }

   public String getBuildHost()
   {
      return buildHost;
   }

   public Date getBuildTime()
   {
      return buildTime;
   }

   public String getBuildRepoId()
   {
      return buildRepoId;
   }

   public String getBuildRepoBranch()
   {
      return buildRepoBranch;
   }

   public String getBuildRepoCommit()
   {
      return buildRepoCommit;
   }

   public Target getTarget()
   {
      return target;
   }

   public String getVersionName()
   {
      return versionName;
   }

   public String getDescription()
   {
      return description;
   }

   public String getInstallPackageHashMD5()
   {
      return installPackageHashMD5;
   }

   @Override
   public void pullDebugInformation(Map<String, String> map)
   {
      map.put("applicationId", applicationId);
      map.put("buildHost", buildHost);
      map.put("buildNumber", buildNumber);
      map.put("buildRepoBranch", buildRepoBranch);
      map.put("buildRepoCommit", buildRepoCommit);
      map.put("buildRepoId", buildRepoId);
      map.put("buildTimeFormat", getBuildTimeFormat());
      // Formatted through getBuildTimeFormat rather than the constant, so a subclass overriding it
      // changes both the format reported above and this text; a null buildTime fails here.
      map.put("buildTime",
            new SimpleDateFormat(getBuildTimeFormat()).format(buildTime));
      // Gives text such as "Target.RELEASE", which Target.fromString turns back into RELEASE; a
      // null target throws NullPointerException.
      map.put("buildTarget", "Target." + target.name());
      map.put("versionName", versionName);
      map.put("description", description);
   }

   /**
    * Return the debug information about this build as a new map.
    */
   public Map<String, String> getDebugInformation()
   {
      HashMap<String, String> map = new HashMap<String, String>();
      pullDebugInformation(map);
      return map;
   }

   public String getBuildTimeFormat()
   {
      return BUILD_DATE_FORMAT;
   }

   /**
    * The action target on which we have created this build
    */
   public enum Target
   {
      /**
       * An IDE / developer build.
       */
      IDE,
      /**
       * A ci-environment debug build.
       */
      DEBUG,
      /**
       * A ci-environment build, for testing.
       */
      TEST,
      /**
       * A ci-environment build, for preview.
       */
      PREVIEW,
      /**
       * A ci-environment build, for release.
       */
      RELEASE;
      /**
       * Matches case-insensitively against "target." plus the constant name, so "TARGET.Debug"
       * lowercases to "target.debug" and gives DEBUG; a bare "debug" or any other text throws
       * RuntimeException, and null throws NullPointerException at toLowerCase.
       */
      public static Target fromString(String b)
      {
         b = b.toLowerCase();
         if (b.equals("target.ide"))
            return Target.IDE;
         if (b.equals("target.debug"))
            return Target.DEBUG;
         if (b.equals("target.preview"))
            return Target.PREVIEW;
         if (b.equals("target.release"))
            return Target.RELEASE;
         if (b.equals("target.test"))
            return Target.TEST;
         throw new RuntimeException("cannot parse "+b);
      }
   }


}
