package de.brilaro.android.core.ui.lifecycle;

/**
 * Thrown when a state is built or registered while the UIController is still switching states.
 */
public class SwitchingException extends Exception {

    /**
     * The value is fixed so the serialized form stays the same across builds.
     */
    private static final long serialVersionUID = 2311804514406377014L;

    public SwitchingException() {
        super("Cannot switch to new state, because UIController is already switching between states.");
    }

    /**
     * This uses the given message instead of the default one.
     */
    public SwitchingException(String msg) {
        super(msg);
    }
}
