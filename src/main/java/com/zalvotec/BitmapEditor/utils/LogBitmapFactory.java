/*
 * Decodes bitmaps from a file, a resource or a stream through Android's BitmapFactory, running
 * each decode via MemoryTrimmer.create and registering the result with LogBitmap.wrap.
 */
package com.zalvotec.BitmapEditor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.InputStream;

public final class LogBitmapFactory
	{
	public static LogBitmap decodeFile(final String pathName, final BitmapFactory.Options opts)
		{
		// BitmapFactory returns null when decoding fails, and wrap passes that null through
		// without registering anything.
		return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>()
		{
		@Override public Bitmap run()
			{
			return BitmapFactory.decodeFile(pathName, opts);
			}
		}));
		}

	public static LogBitmap decodeResource(final Resources res, final int id)
		{
		return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>()
		{
		@Override public Bitmap run()
			{
			return BitmapFactory.decodeResource(res, id);
			}
		}));
		}

	public static LogBitmap decodeStream(final InputStream is)
		{
		return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>()
		{
		@Override public Bitmap run()
			{
			return BitmapFactory.decodeStream(is);
			}
		}));
		}
	}
