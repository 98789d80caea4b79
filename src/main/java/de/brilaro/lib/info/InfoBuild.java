package de.brilaro.lib.info;

/**
 * Info of type {@link Info#TYPE_BUILD}; gathering completes immediately.
 */
public class InfoBuild extends Info {

    public InfoBuild() {
        super(TYPE_BUILD);
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        l.onDone();
    }
}
