/*
 * Ticket kinds; getName gives the parameter key, Field.TYPE.
 */
package de.brilaro.supportiety.client;

public enum Type {
    EVENT, ERROR;

    public static String getName() {
        return Field.TYPE.toString();
    }
}
