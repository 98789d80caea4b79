/*
 * Plain mutable holder of application settings: auto-updater, crash manager, debug and preview
 * flags, license checking and customization choices, each exposed as a public field.
 */
package de.brilaro.lib.app;

public class ApplicationParameter {

	public boolean autoUpdater;
	public String autoUpdaterBuildDate;
	public String autoUpdaterBuildDateFormat;
	public String autoUpdaterURL;

	public boolean crashManager;
	public String crashManagerReportURL;
	public String crashManagerNextIntent;

	public boolean debug;
	public boolean preview;

	public boolean checkLicense;
	public boolean checkLicenseGoogle;
	public String licenseSerial;

	public boolean customizations;
	public CustomizeInfo debugCustomization;
	public CustomizeInfo[] availableCustomizations;

}
