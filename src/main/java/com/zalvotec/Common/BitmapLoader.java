/*
 * Thin front to FunctionsBase. getBitmapFromFile wraps the path in a FileStreamRetrieval, so the
 * decoder can open the file as often as it needs, and passes the lowercase extension along.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Locale;

/**
 * Opens image files: TGA and DDS with the decoders of this package, everything else with
 * Android's. The work is FunctionsBase's; this adds a stream per call and the real extension.
 */
public final class BitmapLoader
	{
	public static class LoadOptions
		{
		/**
		 * Native formats are downsampled to fit about this size; null loads them at full size.
		 */
		public Rect shrinkRect;
		}

	/**
	 * @return null if the file could not be decoded
	 */
	public static Bitmap getBitmapFromFile(String filepath, LoadOptions opts) throws IOException
		{
		FileStreamRetrieval streamRetrieval = new FileStreamRetrieval();
		streamRetrieval.filepath = filepath;
		// The text after the last dot, lower-cased with Locale.US so the user's locale cannot
		// change letters; "IMG.TGA" gives "tga", and a path with no dot gives the whole path.
		String extension = filepath.substring(filepath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		// Null opts means no shrink rectangle.
		return FunctionsBase.getBitmapFromStream(streamRetrieval, opts != null ? opts.shrinkRect : null, extension);
		}

	public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, Rect decodeRect) throws IOException
		{
		return FunctionsBase.getNativeBitmapFromStream(streamRetrieval, decodeRect);
		}
	}
