/*
 * Runs a batch of Runnables either on a fixed-size thread pool or directly on the calling thread,
 * then waits for all of them. Callers submit every task first and then call executeAllTasks once.
 * It blocks on each Future in submission order, counts completions for getProgress, and shuts the
 * pool down, so the instance cannot take new work afterwards. The shared ProgressEvents decides
 * whether threads may be used, and an OutOfMemoryError during submit switches both it and this
 * executor to single-threaded mode.
 */
package com.zalvotec.BitmapEditor.utils;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.utils.MemoryTrimmer;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CoreExecutor extends ThreadPoolExecutor
	{
	/**
	 * Cached core count shared by all instances; -1 means not yet measured.
	 */
	protected static int numCores = -1;

	public static int getNumberOfCores()
		{
		if (numCores == -1)
			{
			// If the directory is missing, listFiles returns null and files.length throws; the
			// catch then falls back to the runtime's processor count.
			try
				{
				//Get directory containing CPU info
				File dir = new File("/sys/devices/system/cpu/");
				//Filter to only list the devices we care about
				File[] files = dir.listFiles(new FileFilter()
					{
					@Override
					public boolean accept(File pathname)
						{
						//Check if filename is "cpu", followed by a number
						return Pattern.matches("cpu[0-9]+", pathname.getName());
						}
					});
				//Return the number of cores (virtual CPU devices)
				numCores = files.length;
				}
			catch (Exception e)
				{
				numCores = Runtime.getRuntime().availableProcessors();
				}
			}

		return numCores;
		}

	/**
	 * For example, 4 cpuN entries give a pool of 8 threads.
	 */
	public static int getIdealExecutorThreadsCount()
		{
		return getNumberOfCores() * 2;
		}

	// END static section

	protected List<Future<?>> futures = new ArrayList<>();
	protected int futuresCompleted = 0;
	protected ProgressEvents events;
	protected boolean executeSingleThreaded;

	public CoreExecutor(ProgressEvents events, int nThreads)
		{
		// Core and maximum sizes are equal and the queue is unbounded, so submit is never rejected
		// for capacity before shutdown.
		super(nThreads, nThreads,
		      0L, TimeUnit.MILLISECONDS,
		      new LinkedBlockingQueue<Runnable>());

		this.events = events;
		executeSingleThreaded = !events.allowMultiThreading();
		}

	public CoreExecutor(ProgressEvents events)
		{
		this(events,
		     getIdealExecutorThreadsCount());
		}

	/**
	 * In single-threaded mode the tasks have already run, but this only counts futures that
	 * executeAllTasks has got so far.
	 */
	public int getProgress()
		{
		return executeSingleThreaded ? futuresCompleted : (int) getCompletedTaskCount();
		}

	public CoreExecutor setPreferSingleThreaded(boolean preferSingleThreaded)
		{
		// A preference can only force single-threading; it cannot enable threads that the events
		// object disallows.
		executeSingleThreaded = preferSingleThreaded || !events.allowMultiThreading();
		return this;
		}

	// on OutOfMemoryError, falls back to running tasks on the calling thread
	@Override
	public Future<?> submit(final Runnable task)
		{
		Future<?> future;
		if (!executeSingleThreaded)
			try
				{
				future = MemoryTrimmer.create(new Function<Future<?>>()
				{
				@Override
				public Future<?> run()
					{
					return CoreExecutor.super.submit(task);
					}
				});
				futures.add(future);
				return future;
				}
			catch (OutOfMemoryError oome)
				{
				BEA.sendDebugEvent("CoreExecutor.submit() OutOfMemoryError",
				                   "oome=" + ErrorDescriptor.getExceptionInfo(oome));
				// Disabling multithreading on the shared events also affects later executors built
				// from it.
				events.setAllowMultiThreading(false);
				executeSingleThreaded = true;
				}
		// The task runs right away on the caller's thread; an exception is kept in the FutureTask
		// and surfaces as an ExecutionException from get() in executeAllTasks.
		FutureTask<Void> futureTask = new FutureTask<>(task, null);
		futureTask.run();
		futures.add(futureTask);
		future = futureTask;

		return future;
		}

	public void executeAllTasks()
		{
		try
			{
			for (Future<?> f : futures)
				{
				f.get();
				// if futures is used in com.zalvotec.BitmapEditor then ProgressInterrupts
				// will throw here and abort the multi threaded operation
				futuresCompleted++;
				}
			// After shutdown, any further pool submit is rejected by ThreadPoolExecutor.
			shutdown();
			}
		catch (BEProgressInterruptedError | InterruptedException | ExecutionException e)
			{
			// The first failing task cancels the pool's remaining work and is rethrown unchecked
			// to the caller.
			shutdownNow();
			throw new RuntimeException(e);
			}
		}
	}
