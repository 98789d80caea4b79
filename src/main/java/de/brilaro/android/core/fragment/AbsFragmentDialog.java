/*
 * A Dialog that hands its view and lifecycle to an IFragmentDialogContent made by the subclass's
 * createContent. The content is created and told onCreate during construction, builds the view
 * either then or on first show, and is told before showing. It also decides what a dismiss request
 * does. Closing happens only through dismissNow, which wraps the platform dismiss in the before
 * and after callbacks.
 */
package de.brilaro.android.core.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsFragmentDialog extends Dialog implements IFragmentDialog
{
	private IFragmentDialogContent mContent;
	/**
	 * Mirrors the value given to setCanceledOnTouchOutside so isCanceledOnTouchOutside can return
	 * it; starts false.
	 */
	private boolean mCancelOnTouchOutside;
	protected abstract IFragmentDialogContent createContent();
	private boolean mLazyCreateContentView;
	private View mContentView;

	public AbsFragmentDialog(Context context) 
	{
		super(context);
		init();
	}
	
	public AbsFragmentDialog(Context context, int theme)
	{
		super(context, theme);
		init();
	}
	
	public AbsFragmentDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		init();
	}

	/**
	 * Runs from each constructor, so createContent and the lazy flag are used before any subclass
	 * field initialiser or constructor body has run.
	 */
	private void init()
	{
		mContent = createContent();
		mContent.onCreate(this);
		if(!mLazyCreateContentView){
			mContentView = mContent.createContentView(this);
			setContentView(mContentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public boolean isCanceledOnTouchOutside()
	{
		return mCancelOnTouchOutside;
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel)
	{
		super.setCanceledOnTouchOutside(cancel);
		this.mCancelOnTouchOutside = cancel;

	}

	protected void setLazyCreateContentView(boolean lazy){
		mLazyCreateContentView = lazy;
	}

	@Override
	public void dismissNow()
	{
		mContent.onBeforeDismiss(this);
		super.dismiss();
		mContent.onAfterDismiss(this);
	}
	
	@Override
	public void dismiss()
	{
		// Only notifies the content; the dialog stays open until something calls dismissNow.
		mContent.onDismissRequested(this);
	}
	
	@Override
	public void show()
	{
		if(mContentView == null && mLazyCreateContentView){
			mContentView = mContent.createContentView(this);
			setContentView(mContentView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mContent.onBeforeShow(this);
		super.show();
	}
}
