package de.brilaro.supportiety.client;

/**
 * The key an application authenticates with at the support server.
 */
public class ApiKey {
    /**
     * Stored as given; null is not checked.
     */
    private final String key;

    public ApiKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
