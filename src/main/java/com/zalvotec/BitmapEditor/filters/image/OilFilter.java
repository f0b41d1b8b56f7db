/*
 * First assigns every pixel to a brightness bucket. Each row then slides a square window across
 * the columns, updating per-bucket counts and channel sums one column at a time instead of
 * recounting the whole window. Every row builds its own counters, so rows share no mutable state
 * beyond writing their own part of out.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Oil paint: the brightness of the pixels within range pixels (a square window) is sorted into
 * levels buckets; the pixel takes the average colour of the fullest bucket.
 */
public class OilFilter extends AbstractWholeImageFilter {

	private final int range;
	private final int levels;

	public OilFilter(int range, int levels, ProgressEvents event) {
		super(event);
		this.range = Math.max(0, range);
		this.levels = Math.max(1, Math.min(256, levels));
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		final int[] out = new int[w * h];
		final int[] bucketOf = new int[w * h];
		for (int i = 0; i < bucketOf.length; i++)
			bucketOf[i] = ImageMath.brightness(in[i]) * levels / 256;
		eachRow(w, h, y -> {
			int[] count = new int[levels];
			long[] sum = new long[levels * 4];
			int y0 = Math.max(0, y - range), y1 = Math.min(h - 1, y + range);
			// Starting at -range - 1 primes the window, so by x = 0 columns 0 to range have been
			// added; the removal calls for negative columns are ignored by column.
			for (int x = -range - 1; x < w; x++) {
				// slide the window one column: column x + range enters, column x - range - 1 leaves
				column(in, bucketOf, w, x + range, y0, y1, count, sum, 1);
				column(in, bucketOf, w, x - range - 1, y0, y1, count, sum, -1);
				if (x < 0)
					continue;
				int best = 0;
				// The strict comparison gives ties to the lowest bucket; n is at least 1 because
				// the window always contains the centre pixel.
				for (int l = 1; l < levels; l++)
					if (count[l] > count[best])
						best = l;
				int n = count[best];
				int k = best * 4;
				// Alpha is averaged along with the colour channels of the winning bucket.
				out[y * w + x] = (int) (sum[k] / n) << 24 | (int) (sum[k + 1] / n) << 16 | (int) (sum[k + 2] / n) << 8 | (int) (sum[k + 3] / n);
			}
		});
		return out;
	}

	private static void column(int[] in, int[] bucketOf, int w, int x, int y0, int y1, int[] count, long[] sum, int sign) {
		// Columns off the image are skipped, so windows near the edges are clipped, not padded.
		if (x < 0 || x >= w)
			return;
		for (int y = y0; y <= y1; y++) {
			int i = y * w + x;
			int p = in[i];
			int k = bucketOf[i];
			count[k] += sign;
			k *= 4;
			sum[k] += sign * (p >>> 24);
			sum[k + 1] += sign * ((p >> 16) & 0xff);
			sum[k + 2] += sign * ((p >> 8) & 0xff);
			sum[k + 3] += sign * (p & 0xff);
		}
	}
}
