/*
 * Checked exception whose message is fixed at construction; the no-argument form says the
 * controller is already switching states.
 */
package de.brilaro.lib.ui.states;

public class SwitchingException extends Exception {

	private static final long serialVersionUID = -8519442747238336047L;

	private final String mMsg;

	public SwitchingException() {
		mMsg = "Cannot switch to new state, because UIController is already switching between states.";
	}

	public SwitchingException(String msg) {
		mMsg = msg;
	}

	@Override
	public String getMessage() {
		return mMsg;
	}
}
