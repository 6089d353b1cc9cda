package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

/**
 * Runs the added runnables on a pool, at most maxThreads of them at once.
 *
 * @param <I> the runnables' input type
 * @param <O> the runnables' result type
 */
public class MultiRunnableContainer<I, O>
{
	private final String name;
	private final STL stl;
	private final ExecutorService pool;
	private final Semaphore slots;
	private final List<CompletableFuture<O>> running = new ArrayList<>();

	public MultiRunnableContainer(String name, int maxThreads, STL stl, ExecutorService pool)
	{
		this.name = name;
		this.stl = stl;
		this.pool = pool;
		this.slots = new Semaphore(maxThreads);
	}

	/**
	 * Starts runnable as soon as fewer than maxThreads of this container's runnables run; blocks until then.
	 */
	public void add(BaseMultiRunnable<I, O> runnable)
	{
		slots.acquireUninterruptibly();
		stl.debug(name + ": starting " + runnable.name);
		running.add(CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return runnable.exec(runnable.input);
			}
			catch (Throwable t)
			{
				throw new CompletionException(t);
			}
			finally
			{
				slots.release();
			}
		}, pool));
	}

	/**
	 * Waits until all added runnables have ended.
	 *
	 * @throws Throwable the failure of the first runnable that failed
	 */
	public void waitForAll() throws Throwable
	{
		Throwable failure = null;
		for (CompletableFuture<O> future : running)
		{
			try
			{
				future.join();
			}
			catch (CompletionException e)
			{
				failure = failure != null ? failure : e.getCause();
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}
}
