package de.brilaro.supportiety.client;

/**
 * The ticket parameters the client sets itself; toString gives the parameter key.
 */
public enum Field {
    CATEGORY("category"), TYPE("type"), EVENT_ID("event_id"), ERROR_ID("error_id"), MESSAGE("message");

    private final String key;

    Field(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // The key, not the constant name, so concatenation gives "event_id"; valueOf still needs
        // "EVENT_ID".
        return key;
    }
}
