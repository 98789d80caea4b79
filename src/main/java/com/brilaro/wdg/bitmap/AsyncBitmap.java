/*
 * Loads one bitmap at a time per instance, off the caller's thread, and reports each step to a
 * callback through a post executor (the main executor when built with create). Each instance owns
 * a thread that takes Actions from a FIFO queue and runs them one by one, so a load's start, its
 * decode wait and its result stay ordered against later loads and destroy. The current bitmap, the
 * pending jobs and the generation are changed inside posted runnables. Every load, cancel and
 * destroy takes a fresh number from a process-wide counter, and a result whose number is no longer
 * current is reported as cancelled and its bitmap destroyed.
 */
package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Err;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Interruptible;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public final class AsyncBitmap implements Destroyable {

	private final static boolean DEBUG = false;
	/**
	 * Shared by all instances so generation numbers never collide in the shared priority queue,
	 * where jobs are added and reprioritized by that number.
	 */
	private static final AtomicInteger GLOBAL_IDS = new AtomicInteger();
	private static final AsyncBitmapPriorityQueue sQueue = new AsyncBitmapPriorityQueue();

	private final BitmapResultLifecycleCallback mCallback;
	/**
	 * Shared with the action thread; the last action queued by destroy sets it, after which the
	 * thread's loop exits.
	 */
	private AtomicBoolean mEndThread = new AtomicBoolean();
	private final Executor mPostExecutor;
	private Executor mDefaultExecutor;
	private boolean mDestroyed;
	/**
	 * Jobs of the load in progress; interrupted when a newer load starts, on cancel and on
	 * destroy.
	 */
	private final List<Interruptible> mPending;
	private int mCurrentGeneration;
	private String mDebugTag;

	@Nullable
	private IBitmap mCurrentBitmap;
	@Nullable
	private BitmapJob mCurrentJob;
	private final BlockingQueue<Action> mActions;

	private AsyncBitmap(BitmapResultLifecycleCallback callback, Executor postExecutor) {
		mCallback = callback;
		mPostExecutor = postExecutor;
		mDefaultExecutor = Exec.inLimitedBackground();
		mPending = new ArrayList<>();
		mActions = new LinkedBlockingQueue<>();
		// the action thread must not hold a reference to this instance, so it can still be finalized
		Runnable runnable = new MyRunnable(mEndThread, mActions, new AtomicReference<>());
		// One thread per instance; it ends only after destroy's final action has run.
		new Thread(runnable, "asyncBitmapActions").start();
	}

	private void post(Runnable runnable) {
		mPostExecutor.submit(runnable);
	}

	public static AsyncBitmap create(BitmapResultLifecycleCallback callback) {
		return create(Exec.inMain(), callback);
	}

	private static AsyncBitmap create(Executor postExecutor, BitmapResultLifecycleCallback callback) {
		return new AsyncBitmap(callback, postExecutor);
	}

	public void setDebugTag(String tag) {
		mDebugTag = tag;
	}

	public synchronized void load(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, Optional<?> tag) {
		// Without a cache, the load uses a derived pool that has the VFS cache; the caller's pool
		// is not given the cache here.
		if (!pool.getCache().isPresent()) {
			pool = DataSourcePool.create(pool);
			pool.setCache(VFS.getCache());
		}

		load(pool, id, lnf, StandardBitmapLoader.EXACT, tag);
	}

	public synchronized void load(DataSourcePool pool, DataSource fs, Path path, BitmapLookAndFeel<?> lnf, Optional<?> tag) {
		if (!pool.getCache().isPresent()) {
			pool = DataSourcePool.create(pool);
			pool.setCache(VFS.getCache());
		}

		Result<Id, DSErr> resolved = DS.resolveId(fs, path);
		// An unresolvable path does not stop the load; it proceeds with an id derived from the
		// path.
		Id id = resolved.hasErr() ? path.toId("not resolvable") : resolved.get();

		load(pool, id, lnf, StandardBitmapLoader.EXACT, tag);
	}

	public synchronized void load(DataSourcePool pool, final Id id, final BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader, final Optional<?> tag) {
		loadInternal(pool, id, lnf, loader, tag);
	}

	private synchronized void loadInternal(DataSourcePool pool, final Id id, final BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader, final Optional<?> tag) {
		post(() -> {
			// Loads requested after destroy are dropped without any callback.
			if (mDestroyed) {
				return;
			}

			mCurrentGeneration = GLOBAL_IDS.incrementAndGet();
			final int generation = mCurrentGeneration;

			// First action: announce the start and drop the previous bitmap, whose destroy is
			// deferred to a further post.
			mActions.add(() -> post(() -> {
				mCallback.onLoadStart();
				IBitmap old = mCurrentBitmap;
				mCurrentBitmap = null;

				if (old != null) {
					post(() -> {
						old.destroy();
					});
				}
				mCurrentJob = null;

			}));

			// Second action blocks the action thread in task.await(), so the next load's actions
			// wait until this decode ends or is interrupted.
			mActions.add(() -> {
				final AsyncBitmapPriorityQueue.DecoderJob job = sQueue.add(generation, pool, id, lnf, loader);
				final TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> task = job.createTask();

				post(() -> {
					// Interrupting the older load's jobs lets its await return early; it then sees
					// a stale generation and reports cancelled.
					for (Interruptible pending : mPending) {
						pending.interrupt();
					}
					mPending.clear();
					mPending.add(job);

					mCurrentJob = new BitmapJob(pool, id, lnf, loader, tag, task);
				});

				// just the final result matters, ignore progress here
				final Result<BitmapLookAndFeel.AdvancedBitmapResult, Err> result = task.await();

				post(() -> {
					// The first action cleared mCurrentBitmap and both posts are made in order, so
					// a bitmap here is treated as a broken ordering.
					if (mCurrentBitmap != null) {
						throw new Panic();
					}

					// Example: load A takes 5, then load B takes 6 before A finishes; A sees 5 !=
					// 6, reports cancelled and destroys its decoded bitmap so it is not kept.
					if (generation != mCurrentGeneration) {
						mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult.cancelled(), tag);
						if (result.isOk() && result.get().getBitmap().isPresent()) {
							result.get().getBitmap().get().destroy();
						}

					} else {
						if (result.hasErr()) {
							mCallback.onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, result.getErr())), tag);
						} else {
							mCallback.onLoadComplete(result.get(), tag);
							// This instance now owns the decoded bitmap; the next load's first
							// action or a non-GC destroy releases it.
							mCurrentBitmap = result.get().getBitmap().asNullable();
						}
						mPending.clear();
					}
				});
			});
		});
	}

	@Override
	public void destroy() {
		destroy(false);
	}

	public synchronized void destroy(boolean fromGC) {
		if (mDestroyed) {
			return;
		}

		post(() -> {
			// Checked again under the lock because two destroy calls can both pass the outer check
			// before either post runs.
			synchronized (AsyncBitmap.this) {
				// refresh the state within the post
				if (mDestroyed) {
					return;
				}
				mDestroyed = true;
			}

			// A new generation makes any load still awaiting its task report cancelled.
			mCurrentGeneration = GLOBAL_IDS.incrementAndGet();
			for (Interruptible i : mPending) {
				i.interrupt();
			}
			mPending.clear();

			// Queued behind earlier actions, so their steps run first; only then is the thread
			// told to stop.
			mActions.add(() -> {
				// When called from the finalizer the callback is skipped and the current bitmap is
				// left alone.
				if (!fromGC) {
					post(() -> {
						mCallback.onDestroy();

						if (mCurrentBitmap != null) {
							mCurrentBitmap.destroy();
							mCurrentBitmap = null;
						}
					});
				}

				mEndThread.set(true);
			});

		});
	}

	public synchronized void cancel() {
		post(() -> {
			// Unlike destroy, the current bitmap and the action thread are kept, so later loads
			// still work.
			mCurrentGeneration = GLOBAL_IDS.incrementAndGet();

			for (Interruptible i : mPending) {
				i.interrupt();
			}
			mPending.clear();
		});
	}

	public synchronized void onResume() {
		if (mCurrentJob != null) {
			// Jobs are added to the shared queue under their generation number, so this number
			// picks the current job; after cancel it is a number no job was added with.
			sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Highest);
		}
	}

	public synchronized void onPause() {
		if (mCurrentJob != null) {
			sQueue.prioritize(mCurrentGeneration, AsyncBitmapPriorityQueue.Priority.Lowest);
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	protected synchronized void finalize() throws Throwable {

		try {
			if (!mDestroyed) {
				destroy(true);
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Records the request and task of the load in progress; within this class only whether
	 * mCurrentJob is set is checked, by onResume and onPause.
	 */
	private static class BitmapJob {
		private final DataSourcePool mPool;
		private final Id mId;
		private final BitmapLookAndFeel<?> mLnF;
		private final BitmapLookAndFeel.BitmapLoader mLoader;
		private final Optional<?> mTag;
		private final TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> mTask;

		BitmapJob(DataSourcePool pool, Id id, BitmapLookAndFeel<?> lnf, BitmapLookAndFeel.BitmapLoader loader, Optional<?> tag, final TaskWithProgress<BitmapLookAndFeel.AdvancedBitmapResult, Float> task) {
			mPool = pool;
			mId = id;
			mLnF = lnf;
			mLoader = loader;
			mTag = tag;
			mTask = task;
		}
	}

	/**
	 * Unit of work run on the instance's action thread.
	 */
	interface Action extends Runnable {
	}

	/**
	 * onLoadStart, onLoadComplete and onDestroy are invoked through the post executor;
	 * onLoadComplete receives the tag passed to load.
	 */
	public interface BitmapResultLifecycleCallback {
		void onLoading(float progress);

		void onLoadStart();

		void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult result, Optional<?> o);

		void onDestroy();
	}

	/**
	 * Receives only the end flag and the queue, not the AsyncBitmap itself.
	 */
	private static class MyRunnable implements Runnable {
		AtomicBoolean mEndThread;
		BlockingQueue<Action> mActions;
		volatile AtomicReference<Action> mFoolTheCompilerReference;

		MyRunnable(AtomicBoolean endThread, BlockingQueue<Action> actions, AtomicReference<Action> foolTheCompilerReference) {
			mEndThread = endThread;
			mActions = actions;
			mFoolTheCompilerReference = foolTheCompilerReference;
		}

		@Override
		public void run() {
			// The flag is read only between actions, so the action that sets it completes and
			// nothing queued after it runs.
			while (!mEndThread.get()) {
				try {
					synchronized (mFoolTheCompilerReference) {
						// The held action is cleared before and after each run so a finished
						// action is not kept reachable through this field while take() waits.
						mFoolTheCompilerReference.set(null);
					}
					synchronized (mFoolTheCompilerReference) {
						// cool down the following call sequence
						// so we can ensure, that no operation is in
						// progress, when the currently interested
						// reference is null. This cuts the reference,
						// so we can debug gc.

						// set a hard reference to the Action,
						// so we can debug/dump the gc problem
						mFoolTheCompilerReference.set(mActions.take());
						mFoolTheCompilerReference.get().run();
					}
					synchronized (mFoolTheCompilerReference) {
						mFoolTheCompilerReference.set(null);
					}

				} catch (InterruptedException e) {
					// continue
				} catch (Throwable e) {
					// An interrupt during take() just loops again; any other throwable from an
					// action is logged and the thread moves on to the next action.
					LoggerFactory.getLogger(getClass()).error("failed to run action ", e);
				}
			}
		}
	}
}
