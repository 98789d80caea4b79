/*
 * Contract for dialogs that show an IFragmentDialogContent: showing, two-stage dismissal,
 * cancelling on outside touch, show and hide animations and a dismiss listener, plus a factory
 * that wraps content in a dialog.
 */
package de.brilaro.android.core.fragment;

import android.content.Context;
import android.view.animation.Animation;

public interface IFragmentDialog
{

	public static interface ListenerOnDismiss
	{
		public void onDismiss(IFragmentDialog dlg);
	}

	public static interface DialogFactory
	{
		public IFragmentDialog create(IFragmentDialogContent content);
	}
	
	public void setListenerOnDismiss(ListenerOnDismiss l);
	public void dismiss();
	public void dismissNow();
	public void show();
	public Context getContext();
	public boolean isCanceledOnTouchOutside();
	public void setCanceledOnTouchOutside(boolean cancel);
	public void setAnimationShow(Animation anim);
	public void setAnimationHide(Animation anim);
}
