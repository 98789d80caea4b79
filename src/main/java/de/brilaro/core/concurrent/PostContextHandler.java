package de.brilaro.core.concurrent;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A IHandler implementation which is parameterized over its handled types. A key object is used for
 * identification.
 * 
 * By default it uses the default platform handler implementation to delegate to and a queue which stores
 * all runnables which have been posted to invalid keys.
 */
public class PostContextHandler<Key> implements IHandler
{
	private boolean							mQueueInvalid			= true;
	private boolean							mPostQueueWhenValid		= false;
	private HashMap<Key, Entry>				mRunnables				= new HashMap<Key, Entry>();
	private IHandler						mHandler;

	@Override
	public synchronized boolean post(Runnable runnable)
	{
		throw new RuntimeException("not yet implemented");
	}

	/**
	 * Returns true, if the runnable was handled. This can be false, if {@link #mQueueInvalid} is false and
	 * the key is invalid, otherwise it is handled, either by queuing it until the key becomes valid or by
	 * executing the {@link Runnable#run()} method immediately on the caller thread context.
	 */
	public synchronized boolean post(Key key, Runnable runnable)
	{
		// An unknown key gets a new entry, which starts invalid.
		Entry e = mRunnables.get(key);
		if (e == null)
		{
			e = new Entry(key);
			mRunnables.put(key, e);
		}

		return e.post(runnable);
	}

	public synchronized void clear()
	{
		// Drops every key together with its queued runnables; none of them will run.
		mRunnables = new HashMap<Key, Entry>();
	}

	public synchronized void removePosted(Key key)
	{
		if (mRunnables != null)
		{
			mRunnables.remove(key);
		}
	}

	@Override
	public synchronized boolean postDelayed(Runnable runnable, long delayMillis)
	{
		throw new RuntimeException("not yet implemented");
	}

	public synchronized void setValid(Key key, boolean value)
	{
		Entry e = mRunnables.get(key);
		if (e == null)
		{
			e = new Entry(key);
			mRunnables.put(key, e);
		}

		e.setValid(value);
	}

	public synchronized void setValid(boolean value, Key... pool)
	{
		for (Key k : pool)
		{
			setValid(k, value);
		}
	}

	public synchronized boolean isValid(Key key)
	{
		Entry e = mRunnables.get(key);
		if (e == null)
		{
			// Unknown keys count as invalid, matching the initial state of a new entry.
			return false;
		}

		return e.valid;
	}

	@Override
	public void removeCallbacks(Runnable runnable)
	{
		throw new RuntimeException("not yet implemented");
	}

	private class Entry
	{
		private LinkedList<Runnable>	runnables	= new LinkedList<Runnable>();
		private boolean					valid		= false;
		private Key							key;

		// --------------------------------------------------------------------------------------

		public Entry(Key key)
		{
			this.key = key;
		}

		// --------------------------------------------------------------------------------------

		public synchronized boolean post(Runnable runnable)
		{
			if (valid)
			{
				runnable.run();
			}
			else 
			{
				if (!mQueueInvalid)
				{
					return false;
				}
				else 
				{
					System.out.println(key+" is invalid, enqueuing call ");
				}
				runnables.add(runnable);

			}

			return true;
		}

		// --------------------------------------------------------------------------------------

		public synchronized void setValid(boolean value)
		{
			this.valid = value;
			if (valid)
			{
				// The queue is swapped out before replay, so runnables posted during replay land
				// in the fresh queue.
				final LinkedList<Runnable> queued = runnables;
				runnables = new LinkedList<Runnable>();

				if (mPostQueueWhenValid)
				{
					// The replay runs later on the handler, so the key can be invalid again by
					// then and replayed runnables are queued once more.
					mHandler.post(new Runnable() {

						@Override
						public void run()
						{
							for (Runnable request : queued)
							{
								// Replays through post, which runs each one directly while the key
								// is still valid.
								post(request);
							}
						}
					});
				}
				else
				{
					for (Runnable request : queued)
					{
						post(request);
					}
				}
			}
		}
	}

	/**
	 * Create a new context handler.
	 * 
	 * @param handler
	 *            the handler the queued runnables are posted to if postQueueWhenValid is set
	 * @param queueInvalid
	 *            whether runnables posted to invalid keys are queued
	 * @param postQueueWhenValid
	 *            whether queued runnables are posted to the handler once their key becomes valid
	 */
	public PostContextHandler(IHandler handler, boolean queueInvalid, boolean postQueueWhenValid)
	{
		mHandler = handler;
		mQueueInvalid = queueInvalid;
		mPostQueueWhenValid = postQueueWhenValid;
	}

	/**
	 * Create a context using default handler and queuing configuration
	 */
	public PostContextHandler()
	{
		// Queues posts for invalid keys and replays them directly on the thread that marks the key
		// valid.
		this(HandlerFactory.getInstance().getDefaultHandler(), true, false);
	}
}
