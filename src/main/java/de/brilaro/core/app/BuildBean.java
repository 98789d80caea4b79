/*
 * Mutable form of Build. Each constructor passes its arguments straight to the matching Build
 * constructor, and one setter per field writes the protected field directly, with no checks or
 * conversion.
 */
package de.brilaro.core.app;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

public class BuildBean extends Build{
	/**
	 * All fields, description and hash included, stay null until set, so pullDebugInformation on
	 * such an object throws until buildTime and target have been given.
	 */
	public BuildBean() {
		super();
	}

	public BuildBean(JSONObject json) throws ParseException, JSONException {
		super(json);
	}

	public BuildBean(String applicationId, String buildNumber, String buildHost,
			Date buildTime, String buildRepoId, String buildRepoBranch,
			String buildRepoCommit, Target target, String versionName) {
		super(applicationId, buildNumber, buildHost, buildTime, buildRepoId,
				buildRepoBranch, buildRepoCommit, target, versionName);
	}

	public BuildBean(String applicationId, String buildNumber, String buildHost,
			String buildTimeString, String buildRepoId, String buildRepoBranch,
			String buildRepoCommit, Target target, String versionName) {
		super(applicationId, buildNumber, buildHost, buildTimeString, buildRepoId,
				buildRepoBranch, buildRepoCommit, target, versionName);
	}

	public BuildBean(String json) throws ParseException, JSONException {
		super(json);
	}
	
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setBuildHost(String buildHost) {
		this.buildHost = buildHost;
	}

	/**
	 * Stores the given Date itself; it is not checked against BUILD_DATE_FORMAT, which is only
	 * applied when the time is formatted or parsed.
	 */
	public void setBuildTime(Date buildTime) {
		this.buildTime = buildTime;
	}

	public void setBuildRepoId(String buildRepoId) {
		this.buildRepoId = buildRepoId;
	}

	public void setBuildRepoBranch(String buildRepoBranch) {
		this.buildRepoBranch = buildRepoBranch;
	}

	public void setBuildRepoCommit(String buildRepoCommit) {
		this.buildRepoCommit = buildRepoCommit;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInstallPackageHashMD5(String installPackageHashMD5) {
		this.installPackageHashMD5 = installPackageHashMD5;
	}

}
