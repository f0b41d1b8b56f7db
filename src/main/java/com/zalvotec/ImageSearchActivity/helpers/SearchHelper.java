/*
 * Static helpers for the gallery and search screen: naming the cache folders, restoring the
 * activity of media results, decoding cached thumbnails and drawables, building a share intent,
 * and decoding local images scaled to fit a size. loadLocalImageMemorySafe reads only the bounds
 * first, then picks a power-of-two sample size and decodes. After each OutOfMemoryError it doubles
 * the sample and tries again.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.SparseArray;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper
{
	/**
	 * Decoded drawables by resource id, shared by all callers and guarded by its own lock; entries
	 * are never removed, only replaced when null or recycled.
	 */
	private static final SparseArray<Bitmap> resourceImages = new SparseArray<>();

	/** Names the cache folders (under the app's cache dir) of downloaded images and thumbnails. */
	public static void initDownloadsAndCacheDirectories(Activity activity)
	{
		// The names are static, so they apply to every result.
		AbstractPagedImageSearch.Result.imagesDirPath = "search_images";
		AbstractPagedImageSearch.Result.thumbnailsDirPath = "search_thumbs";
	}

	/** Sets again what deserialising the items left out. */
	public static void setupItemsTransientFields(Activity activity, List<SearchGalleryAdapter.Item> items)
	{
		// Only media-query results get the activity; other results are left untouched.
		for (SearchGalleryAdapter.Item item : items)
			if (item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
				((MediaQueryPagedImageSearch.MediaQueryResult) item.result).activity = activity;
	}

	public static Bitmap loadItemCachedThumbCache(SearchGalleryAdapter.Item item)
	{
		File file = item.result.getCachedThumbFile();
		// Null when the result has no cached thumbnail file; decodeFile also gives null for a file
		// it cannot decode.
		return file == null ? null : BitmapFactory.decodeFile(file.getPath());
	}

	/** Call from a background thread: remote items are downloaded first. */
	public static Intent getItemsShareIntent(Context context, List<SearchGalleryAdapter.Item> items)
	{
		ArrayList<Uri> uris = new ArrayList<>();
		for (SearchGalleryAdapter.Item item : items)
		{
			try
			{
				// getImageUri may download, hence the background thread; an item that fails is
				// logged and left out of the share.
				uris.add(item.result.getImageUri(context));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// One uri uses ACTION_SEND with a single stream extra; zero or several use
		// ACTION_SEND_MULTIPLE with a list.
		Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return intent;
	}

	/**
	 * Decodes the image scaled down to fit within maxSize (aspect kept). The pixels are sampled while
	 * decoding, so the full image is never held in memory; on OutOfMemoryError it retries coarser.
	 */
	public static Bitmap loadLocalImageMemorySafe(Context context, Uri image, Size maxSize) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		_decode(context, image, options);
		int width = options.outWidth, height = options.outHeight;
		// outWidth and outHeight are -1 when the data is not a decodable image, which throws here.
		if (width <= 0 || height <= 0) throw new IOException("Not an image: " + image);

		// The scale never exceeds 1, so small images are not enlarged; 4000x3000 into 1024x1024
		// gives scale 0.256 and a target of 1024x768.
		float scale = Math.min(1f, Math.min((float) maxSize.width / width, (float) maxSize.height / height));
		int w = Math.max(1, Math.round(width * scale)), h = Math.max(1, Math.round(height * scale));
		int sample = 1;
		// Doubles the sample while a decode at twice the sample would still cover the target: for
		// 4000x3000 and 1024x768, sample 2 passes (2000x1500) but 4 would give 1000x750, so sample
		// 2 is used.
		while (width / (sample * 2) >= w && height / (sample * 2) >= h)
			sample *= 2;
		options.inJustDecodeBounds = false;
		for (;; sample *= 2)
		{
			options.inSampleSize = sample;
			try
			{
				Bitmap bitmap = _decode(context, image, options);
				if (bitmap == null) throw new IOException("Could not decode " + image);
				// A decode already within the target is returned as it is; otherwise it is scaled
				// to exactly w by h.
				if (bitmap.getWidth() <= w && bitmap.getHeight() <= h) return bitmap;
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				// createScaledBitmap can return the same bitmap when no scaling is needed, and
				// that one must not be recycled.
				if (scaled != bitmap) bitmap.recycle();
				return scaled;
			}
			catch (OutOfMemoryError e)
			{
				// Gives up once sample 64 fails; starting from 2, it tries 2, 4, and so on up to
				// 64.
				if (sample >= 64) throw e;
			}
		}
	}

	private static Bitmap _decode(Context context, Uri image, BitmapFactory.Options options) throws FileNotFoundException
	{
		// Opens a fresh stream for each pass, since decoding consumes it; the bounds pass and each
		// retry reopen the uri.
		InputStream is = context.getContentResolver().openInputStream(image);
		// A null stream becomes FileNotFoundException, so callers see one kind of failure.
		if (is == null) throw new FileNotFoundException(String.valueOf(image));
		try
		{
			return BitmapFactory.decodeStream(is, null, options);
		}
		finally
		{
			IS.close(is);
		}
	}

	/** Decodes a drawable once; later calls get the same bitmap. */
	public static Bitmap loadResourceImageCached(Resources res, int drawableResId)
	{
		// SparseArray has no locking of its own; this lock also keeps two threads from decoding
		// the same drawable at once.
		synchronized (resourceImages)
		{
			Bitmap bitmap = resourceImages.get(drawableResId);
			// A recycled entry is decoded again and replaced; a null from decodeResource is stored
			// and retried on the next call.
			if (bitmap == null || bitmap.isRecycled())
			{
				bitmap = BitmapFactory.decodeResource(res, drawableResId);
				resourceImages.put(drawableResId, bitmap);
			}
			return bitmap;
		}
	}
}
