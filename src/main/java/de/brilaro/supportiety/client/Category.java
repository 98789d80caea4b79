package de.brilaro.supportiety.client;

/**
 * What a ticket is for: a report the user sends, or a tracked event or error.
 */
public enum Category {
    /**
     * name() gives the constant as written, e.g. "TRACKING"; toString is not overridden, unlike
     * Field.
     */
    REPORTING, TRACKING
}
