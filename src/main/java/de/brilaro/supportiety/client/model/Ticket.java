package de.brilaro.supportiety.client.model;

import java.util.Map;

/**
 * A ticket of the support server: its id, the key it is tracked by (shown to the user), the
 * application and version it was filed for, and its parameters.
 */
public class Ticket {
    /**
     * Filled field by field through the setters; until then numbers are 0 and references null.
     */
    private long id;
    private String varKey;
    private long createdAt;
    private int versionCode;
    private String appId;
    private Map<String, String> params;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The map is stored, not copied.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
