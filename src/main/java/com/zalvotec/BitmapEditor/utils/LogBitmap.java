/*
 * Wraps android Bitmaps so that every bitmap created or decoded through here is recorded in a
 * static registry for memory debugging. Each creator runs the allocation through
 * MemoryTrimmer.create and then wrap, which adds a BitmapInfo holding a weak reference, the size
 * and the creation trace. named attaches labels to entries. recycle and _named prune entries whose
 * bitmap was collected. getInfos and debugInfos report the live entries. All registry access
 * synchronizes on the bitmapInfos list.
 */
package com.zalvotec.BitmapEditor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.utils.MemoryTrimmer;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.debug.D;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LogBitmap
	{
	/**
	 * Becomes null after recycle(), so delegating methods then fail on it.
	 */
	public Bitmap data;

	/**
	 * Registry entry; size and dimensions are taken once at creation and are not updated later.
	 */
	public static class BitmapInfo
		{
		/**
		 * Weak, so the registry does not keep a bitmap alive; a cleared reference marks the entry
		 * as collected.
		 */
		public WeakReference<Bitmap> bitmapRef;
		public String name;
		public int width, height, size;
		public String __createTrace;

		public BitmapInfo(Bitmap bitmap)
			{
			bitmapRef = new WeakReference<>(bitmap);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			// Bytes in the pixel buffer, e.g. a 100x50 ARGB_8888 bitmap with 400 row bytes gives
			// 20000.
			size = bitmap.getRowBytes() * bitmap.getHeight();
			__createTrace = D.getTrace(2, BEFragment.packagePrefix);
			}
		}

	/**
	 * Shared across threads; each use locks on the list itself.
	 */
	public static List<BitmapInfo> bitmapInfos = new ArrayList<>();


	public static LogBitmap createBitmap(final int width, final int height, final Bitmap.Config config)
		{
		try
			{
			return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>()
			{
			@Override public Bitmap run()
				{
				return Bitmap.createBitmap(width, height, config);
				}
			}));
			}
		catch (OutOfMemoryError oome)
			{
			// The config is named only when it is not ARGB_8888, e.g. "Bitmap of size 4000x3000
			// (RGB_565) exceeds the VM limit".
			throw new Error("Bitmap of size " + width + "x" + height + (config == Bitmap.Config.ARGB_8888 ? "" : " (" + config + ")") + " exceeds the VM limit", oome);
			}
		}

	public static LogBitmap createBitmap(final LogBitmap source, final int x, final int y, final int width, final int height,
	                                     final Matrix m, final boolean filter)
		{
		try
			{
			return LogBitmap.wrap(MemoryTrimmer.create(new Function<Bitmap>()
			{
			@Override public Bitmap run()
				{
				return Bitmap.createBitmap(source.data, x, y, width, height, m, filter);
				}
			}));
			}
		catch (OutOfMemoryError oome)
			{
			throw new Error("Bitmap from rectangle (" + x + ", " + y + ", " + width + ", " + height + ") exceeds the VM limit", oome);
			}
		}

	public static LogBitmap createScaledBitmap(final LogBitmap src, final int dstWidth, final int dstHeight, final boolean filter)
		{
		try
			{
			return wrap(MemoryTrimmer.create(new Function<Bitmap>()
			{
			@Override public Bitmap run()
				{
				return Bitmap.createScaledBitmap(src.data, dstWidth, dstHeight, filter);
				}
			}));
			}
		catch (OutOfMemoryError oome)
			{
			throw new Error("Bitmap of size " + dstWidth + "x" + dstHeight + " exceeds the VM limit", oome);
			}
		}

	public static LogBitmap wrap(Bitmap bitmap, String name)
		{
		return named(wrap(bitmap), name);
		}

	public static LogBitmap wrap(Bitmap bitmap)
		{
		// A failed allocation or decode yields null, so nothing is registered and callers receive
		// null.
		if (bitmap == null) return null;
		synchronized (bitmapInfos)
			{
			// Wrapping the same Bitmap twice adds two entries; _named and recycle match them by
			// identity.
			bitmapInfos.add(new BitmapInfo(bitmap));
			}
		return new LogBitmap(bitmap);
		}

	public static void debugInfos()
		{
		D.w("    <Bitmaps>");
		synchronized (bitmapInfos)
			{
			int skipped = 0;
			for (BitmapInfo bmpInfo : bitmapInfos)
				{
				Bitmap bmp = bmpInfo.bitmapRef.get();
				if (bmp == null)
					{
					skipped++;
					continue;
					}
				// A run of collected entries is reported only when a live entry follows it, so a
				// trailing run is not printed.
				if (skipped > 0)
					{
					D.w("      ... " + skipped + " deleted...");
					skipped = 0;
					}
				String prefix = bmp == null ? "#" : bmp.isRecycled() ? "/" : "";
				String info = prefix + "[" + (bmpInfo.name != null ? bmpInfo.name + " " : "") + bmpInfo.width + "x" + bmpInfo.height + "]";
				D.w(String.format(Locale.ENGLISH, "      %-16s %7s @ %s", info, bmpInfo.size, bmpInfo.__createTrace));
				}
			}
		D.w("    :: " + getInfos());
		}

	/**
	 * For example, a named 100x100 "layer" plus an unnamed 50x50 gives
	 * "layer:100x100;50x50@<trace>/2", with a "/" before any recycled entry; the trace is added
	 * only for unnamed entries of at least 2000 pixels.
	 */
	public static String getInfos()
		{
		StringBuffer sb = new StringBuffer();
		synchronized (bitmapInfos)
			{
			int liveCount = 0;
			for (BitmapInfo bmpInfo : bitmapInfos)
				{
				Bitmap bmp = bmpInfo.bitmapRef.get();
				if (bmp == null)
					continue;
				String info = (bmp == null ? "#" : bmp.isRecycled() ? "/" : "")
						+ (bmpInfo.name != null ? bmpInfo.name + ":" : "")
						+ bmpInfo.width + "x" + bmpInfo.height;
				if (sb.length() > 0)
					sb.append(";");
				sb.append(info);

				// Add debugging info for new big bitmaps
				if (bmpInfo.name == null && (bmpInfo.width * bmpInfo.height >= 2000))
					{
					sb.append('@');
					// Replacements run in order, each on the previous output:
					// 'com.zalvotec.classes.java.awt.image.BufferedImage.' becomes
					// 'awt.image.BufferedImage.' and then 'BI.', and 'android.os.' must come
					// before 'android.'.
					sb.append(bmpInfo.__createTrace
							.replace("com.zalvotec.classes.java.awt.", "awt.")
							.replace("awt.image.BufferedImage.", "BI.")
							.replace("com.zalvotec.utils.", "pcvu.")
							.replace("com.zalvotec.BitmapEditor.", "BE.")
							.replace("com.zalvotec.BitmapEditor.utils.LogBitmap", "LB.")
							.replace("LogBitmapFactory.", "LBF.")
							.replace("LogBitmap.", "LB.")
							.replace("BELayersHistory.", "LH.")
							.replace("BEFragment.", "F.")
							.replace("BEFragment$", "F$")
							.replace("BEDocument.", "D.")
							.replace("BEDocument$", "D$")
							.replace("BEPainter.", "P.")
							.replace("BELayer.", "L.")
							.replace("BEWorker.", "W.")
							.replace("commands.IECommand.", "C.")
							.replace("java.util.concurrent.", "juc.")
							.replace("utils.", "u.")
							.replace("android.os.", "aos.")
							.replace("android.", "a.")
					);
					}

				liveCount++;
				}
			// The trailing count covers only entries whose bitmap is still reachable.
			sb.append("/" + liveCount);
			}
		return sb.toString();
		}

	public static Canvas createCanvas(LogBitmap logBmp, String name)
		{
		return createCanvas(named(logBmp, name));
		}

	public static Canvas createCanvas(LogBitmap logBmp)
		{
		return new Canvas(getBitmap(logBmp));
		}

	/**
	 * Null-safe, so it can be chained directly on a creator's possibly null result.
	 */
	public static LogBitmap named(LogBitmap logBmp, String name)
		{
		if (logBmp != null) logBmp._named(name);
		return logBmp;
		}

	public static Bitmap getBitmap(LogBitmap logBmp, String name)
		{
		return logBmp != null ? logBmp._named(name).data : null;
		}

	public static Bitmap getBitmap(LogBitmap logBmp)
		{
		return logBmp != null ? logBmp.data : null;
		}

	// non-static
	protected LogBitmap(Bitmap bitmap)
		{
		this.data = bitmap;
		}

	// sets the name of this bitmap's info entry, dropping entries of collected bitmaps on the way
	protected LogBitmap _named(String name)
		{
		synchronized (bitmapInfos)
			{
			// Iterates over a copy because entries are removed from the list during the loop.
			for (BitmapInfo bmpInfo : new ArrayList<>(bitmapInfos))
				{
				Bitmap bmp = bmpInfo.bitmapRef.get();
				if (bmp == null)
					{
					bitmapInfos.remove(bmpInfo);
					continue;
					}
				// Only the first entry for this bitmap is named, and the loop stops there.
				if (bmp == data)
					{
					bmpInfo.name = name;
					break;
					}
				}
			}
		return this;
		}

	public int getWidth()
		{
		return data.getWidth();
		}

	public int getHeight()
		{
		return data.getHeight();
		}

	public int getPixel(int x, int y)
		{
		return data.getPixel(x, y);
		}

	public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height)
		{
		data.setPixels(pixels, offset, stride, x, y, width, height);
		}

	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height)
		{
		if (data == null)
			D.w("__recycleTrace=" + __recycleTrace);
		data.getPixels(pixels, offset, stride, x, y, width, height);
		}

	public void eraseColor(int c)
		{
		data.eraseColor(c);
		}

	public void compress(Bitmap.CompressFormat format, int quality, OutputStream stream)
		{
		data.compress(format, quality, stream);
		}

	/**
	 * The copy gets its own registry entry; an OutOfMemoryError escaping MemoryTrimmer.create
	 * propagates unchanged here.
	 */
	public LogBitmap copy(final Bitmap.Config config, final boolean isMutable)
		{
		return wrap(MemoryTrimmer.create(new Function<Bitmap>()
		{
		@Override public Bitmap run()
			{
			return data.copy(config, isMutable);
			}
		}));
		}

	/**
	 * Stack trace of the recycle() call, logged later when a recycled wrapper is used.
	 */
	public String __recycleTrace;

	public boolean isRecycled()
		{
		if (data == null)
			BEA.sendDebugEvent("LogBitmap.isRecycled() called with data==null",
			                   "trace=" + ErrorDescriptor.getTrace() + ", __recycleTrace=" + __recycleTrace);
		// After recycle(), data is null, so this reports true and also sends a debug event.
		return data == null || data.isRecycled();
		}

	/**
	 * Global switch; when false, recycle() leaves __recycleTrace unset.
	 */
	public static boolean recordRecycleTrace = true;

	public void recycle()
		{
		if (recordRecycleTrace)
			__recycleTrace = ErrorDescriptor.getTrace();
		// Removes this bitmap's entries and any collected ones before the bitmap is released.
		synchronized (bitmapInfos)
			{
			for (BitmapInfo bmpInfo : new ArrayList<>(bitmapInfos))
				{
				Bitmap bmp = bmpInfo.bitmapRef.get();
				if (bmp == data || bmp == null)
					bitmapInfos.remove(bmpInfo);
				}
			}
		// Guards against a second recycle(), which would otherwise dereference the nulled field.
		if (data != null)
			{
			data.recycle();
			data = null;
			}
		}

	public String getMemoryInfo()
		{
		return String.format(Locale.ENGLISH, "%dx%d%s", data.getWidth(), data.getHeight(),
		                     data.isRecycled() ? "!!RECYCLED!!" : ""
		);
		}
	}
