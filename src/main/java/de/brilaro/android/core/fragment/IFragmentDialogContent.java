/*
 * Callbacks a dialog makes into its content; AbsFragmentDialog calls onCreate and
 * createContentView at construction or first show, then onBeforeShow, onDismissRequested and the
 * dismiss pair.
 */
package de.brilaro.android.core.fragment;

import android.view.View;

public interface IFragmentDialogContent
{
	public View createContentView(IFragmentDialog dlg);
	public void onCreate(IFragmentDialog dlg);
	public void onDestroy(IFragmentDialog dlg);
	public void onBeforeShow(IFragmentDialog dlg);
	public void onDismissRequested(IFragmentDialog dlg);
	public void onBeforeDismiss(IFragmentDialog dlg);
	public void onAfterDismiss(IFragmentDialog dlg);
}
