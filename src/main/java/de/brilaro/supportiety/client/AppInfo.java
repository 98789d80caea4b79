package de.brilaro.supportiety.client;

/**
 * The application a ticket is filed for: its id (the package name), its version code and the
 * prefix of its variables.
 */
public class AppInfo {
    private final String appId;
    private final int versionCode;
    private final String prefix;

    /**
     * Nothing is checked; the values are kept as given and cannot change afterwards.
     */
    public AppInfo(String appId, int versionCode, String prefix) {
        this.appId = appId;
        this.versionCode = versionCode;
        this.prefix = prefix;
    }

    public String getAppId() {
        return appId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getPrefix() {
        return prefix;
    }
}
