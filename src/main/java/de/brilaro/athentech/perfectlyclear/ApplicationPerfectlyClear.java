package de.brilaro.athentech.perfectlyclear;

import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.customization.clients.CustPerfectlyClear;
import de.brilaro.lib.app.ApplicationParameter;
import de.brilaro.lib.app.CustomizeInfo;
import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.util.Properties;

/**
 * The application: checks for updates and the licence, then opens the persistent store, the
 * settings and the temp folder in the asynchronous startup.
 */
public class ApplicationPerfectlyClear extends WDYApplication<Customization> {

	/**
	 * Settings (system properties) holding the addresses of the update and crash report servers.
	 */
	public static final String SETTING_UPDATE_URL = "perfectlyclear.update.url";
	public static final String SETTING_CRASHREPORT_URL = "perfectlyclear.crashreport.url";

	private PersistenceConnection mPersistenceConnection;
	private StateControl mStateControl;
	private File mTempFolder;

	@Override
	public ApplicationParameter createApplicationParameter() {
		ApplicationParameter p = new ApplicationParameter();
		p.customizations = true;
		p.availableCustomizations = new CustomizeInfo[] { new CustomizeInfo("de.brilaro.athentech.perfectlyclear",
				CustPerfectlyClear.class.getName()) };

		p.crashManager = true;
		// Read from system properties, so the value is null when the property isn't set.
		p.crashManagerReportURL = System.getProperty(SETTING_CRASHREPORT_URL);
		p.crashManagerNextIntent = ActivityPerfectlyClear.class.getName();

		p.preview = true;
		p.autoUpdater = true;
		p.autoUpdaterURL = System.getProperty(SETTING_UPDATE_URL);
		// Parsed with the format on the next line; the two must change together.
		p.autoUpdaterBuildDate = "2012.08.01 15:00:00";
		p.autoUpdaterBuildDateFormat = "yyyy.MM.dd HH:mm:ss";

		p.checkLicense = true;
		p.licenseSerial = "";
		return p;
	}

	@Override
	protected synchronized void onAsyncCreate() {
		try {
			Properties config = new Properties();
			config.setProperty("type", "fs");
			// The store sits under "db" in the external cache directory, with the temp folder
			// beside it.
			config.setProperty("db", new File(getExternalDirectoryCache(), "db").getAbsolutePath());
			// Close on the crash form runs the start chain again: the store is opened once and kept
			if (mPersistenceConnection == null) {
				mPersistenceConnection = PersistenceManager.getConnection(this, config);
				mStateControl = new StateControl(mPersistenceConnection);
			}

			mTempFolder = new File(getExternalDirectoryCache(), "tmp");
			// An existing folder is fine; mkdirs then creates nothing.
			mTempFolder.mkdirs();
		} catch (Exception e) {
			Log.e(getClass(), e, "can't open the persistent store");
			handleApplicationInconsistentcy(e);
		}
	}

	public PersistenceConnection getPersistenceConnection() {
		return mPersistenceConnection;
	}

	public StateControl getStateControl() {
		// Null if the store couldn't be opened.
		return mStateControl;
	}

	public File getTempFolder() {
		return mTempFolder;
	}
}
