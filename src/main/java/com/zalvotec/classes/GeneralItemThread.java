/*
 * Keeps a list of ImageData, each pairing an ImageView with the path it should show.
 * updateImagesAsync compares each path with the last requested shownPath, clears the views that
 * changed and queues a decode on one background thread shared by all instances. Each result is
 * posted back to its view and dropped if shownPath has moved on in the meantime. shownPath is
 * written on the UI thread and read on the worker, which is why it is volatile.
 */
package com.zalvotec.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the local image file of each of its ImageData into that ImageView, downsampled to about
 * the view's size, on a background thread shared by all instances. A view whose path changed
 * while its image was decoding keeps the newer one.
 */
public class GeneralItemThread
	{
	private static final int DEFAULT_THUMB_SIZE = 256;
	/**
	 * A single thread runs all decodes one at a time, in the order they were queued.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public static class ImageData
		{
		public String path;
		final ImageView imageView;
		volatile String shownPath;

		ImageData(ImageView imageView)
			{
			this.imageView = imageView;
			}
		}

	private final List<ImageData> images = new ArrayList<ImageData>();

	public ImageData newImageData(ImageView imageView)
		{
		ImageData data = new ImageData(imageView);
		images.add(data);
		return data;
		}

	/**
	 * Call on the UI thread after changing paths.
	 */
	public void updateImagesAsync()
		{
		for (final ImageData data : images)
			{
			final String path = data.path;
			// Views whose path has not changed are skipped, including a null path that stays null.
			if (path == null ? data.shownPath == null : path.equals(data.shownPath))
				continue;
			data.shownPath = path;
			data.imageView.setImageDrawable(null);
			if (path == null)
				continue;

			// Before layout a view measures 0, so at least 256 is used. For example, a 300x200
			// view gives 300 and a 0x0 view gives 256.
			final int size = Math.max(Math.max(data.imageView.getWidth(), data.imageView.getHeight()), DEFAULT_THUMB_SIZE);
			EXECUTOR.execute(new Runnable()
			{
			@Override
			public void run()
				{
				// Skips the decode when the path was replaced while this task waited in the queue.
				if (!path.equals(data.shownPath))
					return;
				final Bitmap bmp = _decode(path, size);
				data.imageView.post(new Runnable()
				{
				@Override
				public void run()
					{
					// Checked again on the UI thread, because the path may have changed while the
					// decode ran.
					if (path.equals(data.shownPath))
						data.imageView.setImageBitmap(bmp);
					}
				});
				}
			});
			}
		}

	private static Bitmap _decode(String path, int size)
		{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// inSampleSize doubles while one more halving would still leave the longer side at or
		// above size. For example, 4000 px with size 256 goes 2000, 1000 and 500, then stops at 8
		// because 250 is below 256, so it decodes at 500 px.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
		}
	}
