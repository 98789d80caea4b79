/*
 * Base for activity modules that start other activities for a result and deliver that result as a
 * ListenableFuture. createFutureIntent hands out a fresh request code together with the future of
 * a FutureEvent kept under that code. The subclass starts its activity with that code.
 * onActivityResult looks up the event by code. For an accepted result code it completes the event
 * from getResultInternal's future; otherwise it cancels, fails or publishes getUnacceptedResult,
 * as mResultBehavior says.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Intent;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureEvent;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.HashMap;

public abstract class AbsModIntent<Result> extends AbsModule {
	/**
	 * Starts at 1111; nextRequestCode increments before returning, so the first code handed out is
	 * 1112.
	 */
	private int mRequestCode = 1111;
	/**
	 * Entries are added per request code and looked up on results; this class never removes them.
	 */
	private HashMap<Integer, FutureEvent<Result>> mEvents = new HashMap<Integer, FutureEvent<Result>>();
	private UnacceptedResultBehavior mResultBehavior = UnacceptedResultBehavior.CANCEL_FUTURE;

	public enum UnacceptedResultBehavior {
		RETURN_UNACCEPTEDRESULT, THROW_RUNTIMEEXCEPTION, CANCEL_FUTURE
	}

	public AbsModIntent(String classname, ModuleDependency... dependencies) {
		super(classname, dependencies);
	}

	/**
	 * Not synchronized itself; within this class it is called only from the synchronized
	 * createFutureIntent.
	 */
	private int nextRequestCode() {
		mRequestCode++;
		return mRequestCode;
	}

	public void setUnacceptedResultBehavior(UnacceptedResultBehavior behavior) {
		mResultBehavior = behavior;
	}

	/**
	 * create a new FutureIntent to get the future object and the correct request code to use
	 * 
	 * @return
	 */
	protected synchronized FutureIntent<Result> createFutureIntent() {

		final int requestCode = nextRequestCode();
		FutureEvent<Result> event = new FutureEvent<Result>();
		mEvents.put(requestCode, event);

		FutureIntent<Result> futureIntent = new FutureIntent<Result>();
		futureIntent.future = event.getFuture();
		futureIntent.requestCode = requestCode;
		return futureIntent;
	}

	/**
	 * An object with the future and the request code for a specific action
	 * 
	 * @param <Result>
	 */
	public static class FutureIntent<Result> {
		private ListenableFuture<Result> future;
		private int requestCode;

		public ListenableFuture<Result> getFuture() {
			return future;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	@Override
	public final boolean onActivityResult(ActivityModuleManager manager, int requestCode, int resultCode, Intent data) {
		final FutureEvent<Result> event = mEvents.get(requestCode);
		// An unknown request code returns false, signalling the result was not handled by this
		// module.
		if (event != null) {
			if (acceptResultCode(resultCode)) {
				ListenableFuture<Result> future = getResultInternal(data);
				future.addCallback(new FutureCallback<Result>() {

					@Override
					public void onSuccess(Result result) {
						// results are published to the future
						event.publishResult(result);
					}

					@Override
					public void onFailure(Throwable t) {

						// event.fail takes an Exception, so the Throwable from the result future
						// is cast.
						event.fail((Exception) t);
					}
				});

			} else {
				// Reached when acceptResultCode rejects the code, by default any code other than
				// RESULT_OK, e.g. RESULT_CANCELED.
				switch (mResultBehavior) {
					case CANCEL_FUTURE:
						event.cancel();
						break;
					case THROW_RUNTIMEEXCEPTION:
						event.fail(new RuntimeException("activity result is not ok: " + resultCode));
						break;
					case RETURN_UNACCEPTEDRESULT:
						event.publishResult(getUnacceptedResult());
						break;
				}
			}

			return true;
		} else
			return false;
	}

	protected boolean acceptResultCode(int resultCode) {
		return resultCode == Activity.RESULT_OK;
	}

	protected Result getUnacceptedResult() {
		return null;
	}

	/**
	 * Finally retrieve the desired result in an async way
	 * 
	 * @param data
	 * @return
	 */
	protected abstract ListenableFuture<Result> getResultInternal(Intent data);
}
