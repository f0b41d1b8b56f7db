/*
 * Keeps a process-wide registry of objects that can release memory and passes trim requests on to
 * them. Registrants are held weakly and are dropped during trim once collected. The create helpers
 * run an allocation and, on OutOfMemoryError, call the replaceable onTrimMemory hook, which by
 * default trims each live registrant at the complete level, then retry once. The level predicates
 * group Android trim levels into medium, high and critical bands, and the Plus variants add the
 * higher bands.
 */
package com.zalvotec.utils;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.solvelin.appsupport.runnables.Function;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MemoryTrimmer
	{
	public interface MemoryTrimmable
		{
		boolean trimMemory(int level);
		}

	// weak, because nothing unregisters
	private static final List<WeakReference<MemoryTrimmable>> trimmables = new CopyOnWriteArrayList<WeakReference<MemoryTrimmable>>();

	/**
	 * Public and reassignable; setting it to null makes create rethrow the first error without
	 * retrying.
	 */
	public static Runnable onTrimMemory = new Runnable()
	{
	@Override
	public void run()
		{
		trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		}
	};

	public static void addTrimmable(MemoryTrimmable trimmable)
		{
		trimmables.add(new WeakReference<MemoryTrimmable>(trimmable));
		}

	/**
	 * Iterates a snapshot of the copy-on-write list, so removing a cleared reference inside the
	 * loop neither throws nor skips entries; each trimmable's boolean result is ignored.
	 */
	public static void trim(int level)
		{
		for (WeakReference<MemoryTrimmable> ref : trimmables)
			{
			MemoryTrimmable trimmable = ref.get();
			if (trimmable == null)
				trimmables.remove(ref);
			else
				trimmable.trimMemory(level);
			}
		}

	public static boolean isLevelMedium(int level)
		{
		return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
		}

	public static boolean isLevelHigh(int level)
		{
		return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE;
		}

	public static boolean isLevelCritical(int level)
		{
		// Uses >= so any level at or above complete counts, unlike the exact matches of the other
		// bands.
		return level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
		}

	public static boolean isLevelMediumPlus(int level)
		{
		return isLevelMedium(level) || isLevelHighPlus(level);
		}

	public static boolean isLevelHighPlus(int level)
		{
		return isLevelHigh(level) || isLevelCritical(level);
		}

	// runs the function; on OutOfMemoryError trims memory once and retries
	public static <T> T create(Function<T> function)
		{
		T result = null;
		try
			{
			result = function.run();
			}
		catch (OutOfMemoryError firstError)
			{
			// Without a trim hook there is nothing to free, so the first error propagates
			// unchanged.
			if (onTrimMemory == null)
				throw firstError;

			// Exactly one retry after trimming; a second OutOfMemoryError propagates to the
			// caller.
			onTrimMemory.run();
			try
				{
				result = function.run();
				}
			catch (OutOfMemoryError retryError)
				{
				throw retryError;
				}
			}
		// Null only when the function itself returned null, since both failure paths throw.
		return result;
		}

	/**
	 * Array allocation goes through the same trim-and-retry path.
	 */
	public static int[] createIntArray(final int size)
		{
		return create(new Function<int[]>()
		{
		@Override
		public int[] run()
			{
			return new int[size];
			}
		});
		}

	public static Bitmap createBitmap(final int width, final int height, final Bitmap.Config config)
		{
		return create(new Function<Bitmap>()
		{
		@Override
		public Bitmap run()
			{
			return Bitmap.createBitmap(width, height, config);
			}
		});
		}
	}
