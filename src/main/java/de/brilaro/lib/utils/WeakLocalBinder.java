/*
 * Binder that holds its service only weakly, so getService returns null once the service is
 * garbage collected.
 */
package de.brilaro.lib.utils;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakLocalBinder<E> extends Binder
{
	private WeakReference<E>	mService;

	public WeakLocalBinder(E s)
	{
		mService = new WeakReference<E>(s);
	}

	/**
	 * returns a reference to the LocalService(<E>)
	 */
	public E getService()
	{
		return mService.get();
	}
}
