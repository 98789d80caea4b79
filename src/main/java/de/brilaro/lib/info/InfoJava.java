/*
 * Gathers no data; gatherInformation only signals completion to the listener immediately.
 */
package de.brilaro.lib.info;

/**
 * Java runtime information.
 */
public class InfoJava extends Info {

    public InfoJava() {
        super(9);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        listener.onDone();
    }

}
