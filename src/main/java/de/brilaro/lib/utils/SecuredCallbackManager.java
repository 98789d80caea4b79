/*
 * Declares callback types: a call contract that reports either a result or the three parameters of
 * a failed call, an empty marker interface, and a holder whose content clear() sets to null.
 */
package de.brilaro.lib.utils;

import android.app.Activity;

import java.util.Queue;

public class SecuredCallbackManager
{
	public static interface AsyncMethodCall<Param0, Param1, Param2, Result>
	{

		public void onResult(Result result);

		/**
		 * Receives the same three parameters the call was made with, so the receiver can retry or
		 * report the failed call.
		 */
		public void onFailed(Param0 param0, Param1 param1, Param2 param2);
	}

	public interface SecureCallback
	{

	}

	private Queue<AsyncMethodCall<?, ?, ?, ?>>	mJobQueue;

	public void methodCall(Activity a, SecureCallback cb)
	{}

	public void unregisterCallbacks(Activity a)
	{}

	public static class CallbackHull<Callback>
	{
		private Callback	mCb;

		private CallbackHull(Callback a)
		{

		}

		public void clear()
		{
			mCb = null;
		}

		public Callback get()
		{
			return mCb;
		}

		@SuppressWarnings("unchecked")
		public static <Type> CallbackHull<Type> bla(Object o)
		{
			return new CallbackHull<Type>((Type) o);
		}
	}
}
