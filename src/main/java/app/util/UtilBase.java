package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main-thread posting and the named thread pools the app runs its work on.
 */
public class UtilBase
{
	public static void post(Runnable runnable)
	{
		// Every call makes a Handler on the main Looper. All posts share that queue, so they run
		// in order.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delay)
	{
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
	}

	/**
	 * A pool whose threads carry its name. With a thread count it keeps that many threads;
	 * with a name alone it grows with the work handed to it.
	 */
	public static class NamedExecutor extends ThreadPoolExecutor
	{
		public NamedExecutor(int threads, String name)
		{
			// Core equals max with an unbounded queue: extra work waits and is never refused for
			// capacity.
			super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
		}

		public NamedExecutor(String name)
		{
			// No queue and no upper bound: each task takes an idle thread or starts a new one.
			// Idle threads end after 60 seconds.
			super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory(name));
		}

		public void post(Runnable runnable)
		{
			// post, runTask and submitTask all just call execute, and none returns a Future.
			execute(runnable);
		}

		public void runTask(Runnable runnable)
		{
			execute(runnable);
		}

		public void submitTask(Runnable runnable)
		{
			execute(runnable);
		}
	}

	public static final class NamedThreadFactory implements ThreadFactory
	{
		final String name;
		final int priority;
		final AtomicInteger count = new AtomicInteger();

		public NamedThreadFactory(String name)
		{
			this(name, 0);
		}

		/** A priority of 0 leaves the threads at the default priority. */
		public NamedThreadFactory(String name, int priority)
		{
			this.name = name;
			this.priority = priority;
		}

		@Override
		public Thread newThread(Runnable runnable)
		{
			// Numbered from 1 per factory: "name-1", "name-2".
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			// Only positive values are applied. Anything above Thread.MAX_PRIORITY (10) makes
			// setPriority throw.
			if (priority > 0) thread.setPriority(priority);
			return thread;
		}
	}
}
