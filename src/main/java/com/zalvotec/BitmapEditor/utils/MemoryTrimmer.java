package com.zalvotec.BitmapEditor.utils;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;

public final class MemoryTrimmer
	{
	public static Runnable onTrimMemory;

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
		return result;
		}

	protected static void _logMemory(String memPre, String bmpsPre, OutOfMemoryError oome)
		{
		BEA.sendDebugEvent("MemoryTrimmer.create() OutOfMemoryError",
		                   "mem-pre-trim=" + memPre + ", mem-post-trim=" + AH.getFreeMemoryInfo() + ", bmps-pre-trim=" + bmpsPre
		                   + ", bmps-post-trim=" + LogBitmap.getInfos() + ", oome=" + ErrorDescriptor.getExceptionInfo(oome));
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
	}
