package de.brilaro.core.io;

import de.brilaro.core.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A TimedOutputStream is an OutputStream decorator which detects IO delays. Every write operation is submitted as a task and
 * waited for with a timeout. However, the underlying OutputStream may not support interrupts, so there is no guarantee that a
 * pending write operation is finished or cancelled when a timeout occurs or the stream is closed.
 */
public class TimedOutputStream extends OutputStream
{
	/**
	 * Milliseconds that close() waits for the pool to finish pending writes; it starts out equal
	 * to toWrite.
	 */
	private       long            toClose;
	/**
	 * Milliseconds each write waits for its task before it fails with a TimeoutException.
	 */
	private       long            toWrite;
	private final ExecutorService exec;
	private final OutputStream    stream;
	/**
	 * When false, close() returns at once and closes neither the pool nor the wrapped stream,
	 * because both belong to the caller.
	 */
	private boolean destroyPool;

	/**
	 * Creates a new TimedOutputStream using one single thread to execute any stream operation
	 * @param s
	 * @param timeout
	 */
	public TimedOutputStream(OutputStream s, long timeout)
	{
		// One thread keeps the writes in submission order, so bytes reach the stream in the order
		// write was called.
		this(Executors.newFixedThreadPool(1, new NamedThreadFactory("TimeOutputStream@" + s,
				Thread.NORM_PRIORITY)), s, timeout, true);
	}

	public TimedOutputStream(ExecutorService exec, OutputStream s, long timeout, boolean destroyPool)
	{
		this.toClose = timeout;
		this.toWrite = timeout;
		this.exec = exec;
		this.stream = s;
		this.destroyPool = destroyPool;
	}

	@Override
	public void write(final int b) throws IOException
	{
		try
		{
			// A timed-out task is not cancelled and may still run later, so the next write can be
			// queued behind it and its bytes may still reach the stream after the caller was told
			// it failed.
			exec.submit(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					stream.write(b);
					return null;
				}
			}).get(toWrite,TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// An interrupt of the waiting thread is reported as a timeout, so callers see one
			// exception type for "gave up waiting".
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			// The wrapped stream's own failure comes back as the cause of the ExecutionException.
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void write(final byte[] b) throws IOException
	{
		try
		{
			exec.submit(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					stream.write(b);
					return null;
				}
			}).get(toWrite,TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException
	{
		try
		{
			// The caller's array is read later on the pool thread, so changing it before the task
			// runs changes what gets written.
			exec.submit(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					stream.write(b, off, len);
					return null;
				}
			}).get(toWrite,TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw new TimeoutException(e);
		}
		catch (ExecutionException e)
		{
			throw new IOException(e);
		}
		catch (java.util.concurrent.TimeoutException e)
		{
			throw new TimeoutException(e);
		}
	}

	@Override
	public void close() throws IOException
	{
		if(!destroyPool){
			return;
		}
		// shutdown lets queued writes finish; awaitTermination bounds how long close waits for
		// them.
		exec.shutdown();
		try
		{
			exec.awaitTermination(toClose,TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			throw new TimeoutException(e);
		}finally{
			// The stream is closed even if waiting is interrupted or times out, so a write still
			// running may then fail on a closed stream.
			stream.close();
		}
	}
}
