/*
 * Runs registered poll functions on one background thread and hands each result to the callbacks
 * attached to that function, each callback at its own interval. registerAndRepeat puts callbacks
 * whose functions are equal into one PollTask. That task calls its function once the shortest
 * period among its callbacks has passed, then dispatches to each callback whose own period has
 * elapsed. The PollThread loop copies the task list, lets each task schedule itself, then waits
 * for the smallest duration returned. pause, resume and new registrations coordinate with the loop
 * through the thread object's monitor; the service starts paused and registering a new function
 * resumes it.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

public class PollingServices
{
	/**
	 * Nanoseconds per millisecond, used to turn millisecond periods into System.nanoTime units and
	 * back into wait() milliseconds.
	 */
	private static final long NANO_TO_MS = 1000000l;

	// --------------------------------------------------------------------------------------------

	private PollingServices()
	{

	}

	// --------------------------------------------------------------------------------------------

	public static PollingService createPollingService()
	{
		return new PollingExecutorService();
	}

	// --------------------------------------------------------------------------------------------

	public static class PollingExecutorService implements PollingService
	{
		/**
		 * Set by pause and cleared by resume; while true, the poll thread blocks on its own
		 * monitor after each cycle.
		 */
		private volatile boolean	mPause;
		/**
		 * Guarded by its own monitor; the poll thread only iterates over a copy taken under that
		 * lock.
		 */
		private List<PollTask>		mPollTasks	= new ArrayList<PollTask>();
		/**
		 * Shared by all tasks, so callback ids are unique across the whole service and unregister
		 * can search every task for one id.
		 */
		private AtomicLong			mIdCounter	= new AtomicLong();
		private PollThread			mThread		= new PollThread();
		/**
		 * Cleared by shutdown; the loop checks it once per cycle, so the thread ends only after
		 * its current wait.
		 */
		private volatile boolean	mAlive;

		// ------------------------------------------------------------------------------------------

		private class PollTaskCallback
		{
			private final long		id;
			private final PollCallback callback;
			/**
			 * The period in nanoseconds, e.g. 500 ms becomes 500,000,000.
			 */
			private final long		waitDurationNanotime;
			/**
			 * Starts at creation time, so the first dispatch comes one period after registration
			 * rather than at once.
			 */
			private long			lastExecutedNanotime;

			// --------------------------------------------------------------------------------------

			PollTaskCallback(long waitMs, PollCallback<?> callback)
			{
				id = mIdCounter.incrementAndGet();
				this.waitDurationNanotime = waitMs * NANO_TO_MS;
				this.callback = callback;
				lastExecutedNanotime = System.nanoTime();
			}
		}

		// ------------------------------------------------------------------------------------------

		private class PollTask
		{
			/**
			 * Holds the last successful result; callbacks that fall due in a cycle where the
			 * function was not called receive this cached value.
			 */
			private Object						lastFuncCallResult;
			private final PollFunction<?>		func;
			private final List<PollTaskCallback>	callbacks;

			/**
			 * Long.MAX_VALUE stands for a task with no callbacks.
			 */
			private long						shortestWaitDurationNanotime;
			private long						lastFuncCallNanotime;
			/**
			 * While true, schedule dispatches nothing until a later call succeeds.
			 */
			private boolean						pollFailed;

			/**
			 * A reused snapshot, so dispatch runs outside the callbacks lock and a callback may
			 * add or remove registrations without blocking.
			 */
			private List<PollTaskCallback>		tmpCallbacks;

			// --------------------------------------------------------------------------------------

			PollTask(PollFunction<?> func)
			{
				this.func = func;
				callbacks = new ArrayList<PollTaskCallback>();
				shortestWaitDurationNanotime = Long.MAX_VALUE;
				lastFuncCallNanotime = System.nanoTime();
				tmpCallbacks = new ArrayList<>();
			}

			// --------------------------------------------------------------------------------------

			public boolean remove(long id)
			{
				synchronized (callbacks)
				{
					Iterator<PollTaskCallback> iterator = callbacks.iterator();
					while (iterator.hasNext())
					{
						PollTaskCallback next = iterator.next();
						if (next.id == id)
						{
							iterator.remove();
							// Recomputed because the removed callback may have held the shortest
							// period.
							resetShortestWaitDuration();
							return true;
						}
					}
				}

				return false;
			}

			// --------------------------------------------------------------------------------------

			long add(long waitMs, PollCallback<?> callback)
			{
				synchronized (callbacks)
				{
					PollTaskCallback pc = new PollTaskCallback(waitMs, callback);
					callbacks.add(pc);
					if (shortestWaitDurationNanotime > pc.waitDurationNanotime)
					{
						shortestWaitDurationNanotime = pc.waitDurationNanotime;
					}

					return pc.id;
				}
			}

			// --------------------------------------------------------------------------------------

			void resetShortestWaitDuration()
			{
				synchronized (callbacks)
				{
					long smallest = Long.MAX_VALUE;
					for (PollTaskCallback cp : callbacks)
					{
						if (cp.waitDurationNanotime < smallest)
						{
							smallest = cp.waitDurationNanotime;
						}
					}

					shortestWaitDurationNanotime = smallest;
				}
			}

			// --------------------------------------------------------------------------------------

			long schedule(long lastFuncCallNanotime)
			{
				// Calls the function only once the shortest period has passed since the last call;
				// with a 200 ms shortest period and the last call at t, the call happens in the
				// first cycle after t + 200 ms.
				if (shortestWaitDurationNanotime + this.lastFuncCallNanotime < lastFuncCallNanotime)
				{
					this.lastFuncCallNanotime = lastFuncCallNanotime;
					// Exec
					try
					{
						lastFuncCallResult = func.call();
						pollFailed = false;
					}
					catch (Throwable ex)
					{
						LoggerFactory.getLogger(getClass()).error("PollFunction failed. Will try again in the next cycle.", ex);
						pollFailed = true;
						// A failed call keeps the previous cached result and returns the shortest
						// period, so the thread retries after that long.
						return shortestWaitDurationNanotime;
					}
				}

				// Result 

				tmpCallbacks.clear();

				// Also covers cycles where the function was not due but its last call failed, so
				// that stale result is not dispatched.
				if (pollFailed)
				{
					return shortestWaitDurationNanotime;
				}

				synchronized (callbacks)
				{
					tmpCallbacks.addAll(callbacks);
				}

				long minWaitNanotime = Long.MAX_VALUE;

				for (PollTaskCallback tcp : tmpCallbacks)
				{
					minWaitNanotime = Math.min(minWaitNanotime, tcp.waitDurationNanotime);
					// Each callback fires only after its own period, so a 1000 ms callback on a
					// function polled every 200 ms receives about every fifth result.
					if (tcp.lastExecutedNanotime + tcp.waitDurationNanotime < lastFuncCallNanotime)
					{
						// the delta we waited more than necessary
						long deltaNanotime = lastFuncCallNanotime - (tcp.lastExecutedNanotime + tcp.waitDurationNanotime);

						// The returned wait is the smaller of all periods and this overshoot.
						minWaitNanotime = Math.min(minWaitNanotime, deltaNanotime);

						try
						{
							// Stamped before the call, so a callback that throws still waits a
							// full period before its next dispatch.
							tcp.lastExecutedNanotime = lastFuncCallNanotime;
							tcp.callback.onResult(lastFuncCallResult);
						}
						catch (Throwable th)
						{
							LoggerFactory.getLogger(getClass()).error("PollCallback failed. Cannot dispatch result to {}", tcp.callback);
						}
					}
				}

				// Stays Long.MAX_VALUE when the task has no callbacks.
				return minWaitNanotime;
			}
		}

		// ------------------------------------------------------------------------------------------

		private class PollThread extends Thread
		{
			private List<PollTask> mTmpTasks = new ArrayList<PollTask>();

			@Override
			public void run()
			{
				while (mAlive)
				{
					mTmpTasks.clear();
					synchronized (mPollTasks)
					{
						mTmpTasks.addAll(mPollTasks);
					}

					// One timestamp for the whole cycle, so every task compares against the same
					// time.
					long lastFuncNanotime = System.nanoTime();
					long minWaitNanotime = Long.MAX_VALUE;
					for (PollTask t : mTmpTasks)
					{
						long w = t.schedule(lastFuncNanotime);
						minWaitNanotime = Math.min(w, minWaitNanotime);
					}

					try
					{
						synchronized (mThread)
						{
							// The wait is in milliseconds; under one millisecond the division
							// gives 0, so at least one millisecond is waited, as wait(0) would
							// block until notified.
							wait(Math.max(1L, minWaitNanotime / NANO_TO_MS));
						}
					}
					catch (InterruptedException e)
					{
						// ignore
					}

					// After the timed wait, the thread blocks here while paused; resume's notify
					// ends this wait.
					synchronized (mThread)
					{
						while (mPause)
						{
							try
							{
								wait();
							}
							catch (InterruptedException e)
							{
								LoggerFactory.getLogger(getClass()).warn("thread not interruptable", e);
							}
						}
					}
				}

				LoggerFactory.getLogger(getClass()).info("pollService thread died");
			}

		}

		public PollingExecutorService()
		{
			mThread.setName("ScheduledpollService");
			// Set before start so the loop's first check passes.
			mAlive = true;
			mThread.start();
			pause();
		}

		@Override
		public <Res> long registerAndRepeat(long repeatAfterMilliseconds, PollFunction<Res> function, PollCallback<Res> callback)
		{
			synchronized (mPollTasks)
			{
				for (PollTask ts : mPollTasks)
				{
					// Equality of functions decides sharing: an equal function gets a new callback
					// on the existing task and is not called twice per cycle.
					if (ts.func.equals(function))
					{
						return ts.add(repeatAfterMilliseconds, callback);
					}
				}

				PollTask pt = new PollTask(function);
				long newId = pt.add(repeatAfterMilliseconds, callback);
				mPollTasks.add(pt);

				synchronized (mThread)
				{
					// Wakes the thread from its timed wait, so the new task is scheduled without
					// first waiting out the previous minimum.
					mThread.notify();
				}

				resume();

				return newId;
			}
		}

		@Override
		public boolean unregister(long id)
		{
			synchronized (mPollTasks)
			{
				for (PollTask t : mPollTasks)
				{
					// Ids are unique across tasks, so the search stops at the first match.
					if (t.remove(id))
					{
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public void unregisterAll()
		{
			synchronized (mPollTasks)
			{
				mPollTasks.clear();
				pause();
			}

		}

		@Override
		public void pause()
		{
			synchronized (mThread)
			{
				mPause = true;
			}
		}

		@Override
		public void resume()
		{
			synchronized (mThread)
			{
				mPause = false;
				mThread.notify();
			}
		}

		@Override
		public void shutdown()
		{
			// Cleared before resume, so the woken thread leaves its loop instead of pausing again.
			mAlive = false;
			synchronized (mPollTasks)
			{
				mPollTasks.clear();
			}

			resume();
		}

	}

}
