/*
 * Holds what an app customizes for this library's dialogs and license-contact text; subclasses
 * must supply the speech-balloon config. Each create method calls getConfigDialogSpeechBallon
 * again for every dialog it builds, so the subclass decides whether dialogs share one config or
 * get a new one. The license getters return fixed defaults that subclasses can override.
 */
package de.brilaro.lib.customization;

import android.content.Context;
import android.view.View;

import de.brilaro.lib.dialog.DialogError;
import de.brilaro.lib.dialog.DialogInfo;
import de.brilaro.lib.dialog.DialogProgress;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;

public abstract class Customization {

	/**
	 * Implement this method to setup your customization for the dialogs specified by this library.
	 */
	public abstract DialogSpeechBallonConfig getConfigDialogSpeechBallon();

	public DialogProgress createDialogProgress(Context context, View targetView) {
		return new DialogProgress(context, targetView, getConfigDialogSpeechBallon());
	}

	public DialogError createDialogError(Context context, View targetView) {
		return new DialogError(context, targetView, getConfigDialogSpeechBallon());
	}

	public DialogInfo createDialogInfo(Context context, View targetView) {
		return new DialogInfo(context, targetView, getConfigDialogSpeechBallon());
	}

	/**
	 * Builds an info dialog like createDialogInfo, then sets a fixed message on it before
	 * returning it.
	 */
	public DialogInfo createDlgInfo_NotImplementedYet(Context context, View targetView) {
		DialogInfo res = new DialogInfo(context, targetView, getConfigDialogSpeechBallon());
		res.setMessage("Sorry - I\'m not implemented yet");
		return res;
	}

	public String getLicenseContactEmailAddress() {
		return "service@company.example";
	}

	public String getLicenseContactSubject() {
		return "Asking for license";
	}

	/**
	 * Ends with a newline, so contact details appended after it start on their own line.
	 */
	public String getLicenseContactEmailText() {
		return "I would like to get a new license. My contact details are:\n";
	}

	/**
	 * Lines are separated by newline characters, giving one address part per line.
	 */
	public String getLicenseContactDetails() {
		return "Sample Company\nExample Street 1\n12345 Sampletown\nGermany";
	}

}
