/*
 * Quantises each channel to levels evenly spaced values and spreads each pixel's rounding error
 * onto neighbours not yet visited, so areas keep their average tone. filterPixels walks the rows
 * and adds the carried error to each pixel, clamping the result. It asks nearest for the
 * replacement colour, then pushes the difference to the neighbour ahead and to three pixels of the
 * next row. Two error rows are swapped after each row.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Error-diffusion dithering (Floyd-Steinberg weights 7, 3, 5, 1 of 16) to levels values per
 * channel, in colour or in grey. With serpentine, every other row is scanned right to left.
 * Alpha is kept.
 */
public class DiffusionFilter extends AbstractWholeImageFilter {

	private final boolean serpentine;
	private final boolean colorDither;
	private final int levels;
	/**
	 * When false, pixels are only quantised and no error is carried; it is package-visible and not
	 * final, so it can be changed after construction.
	 */
	boolean dither = true;

	public DiffusionFilter(boolean serpentine, boolean colorDither, int levels, ProgressEvents event) {
		super(event);
		this.serpentine = serpentine;
		this.colorDither = colorDither;
		// Fewer than two levels would make levels - 1 zero in level; 2 gives pure 0 or 255 per
		// channel.
		this.levels = Math.max(2, levels);
	}

	/** The colour (0xRRGGBB) the error-corrected value r, g, b is replaced by. */
	protected int nearest(int r, int g, int b) {
		return (level(r) << 16) | (level(g) << 8) | level(b);
	}

	private int level(int c) {
		// Snaps c to the nearest step and scales back to 0..255: with levels 4 the steps are 0,
		// 85, 170, 255, and c = 100 gives round(1.18) = 1, then 85.
		return Math.round(Math.round(c * (levels - 1) / 255f) * 255f / (levels - 1));
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] out = new int[w * h];
		// error carried to this row and the next, 3 channels per pixel, with a spare pixel at each end
		float[] err = new float[(w + 2) * 3];
		float[] next = new float[(w + 2) * 3];
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			// On odd rows with serpentine, x runs from w - 1 down to 0 and dir is -1, so the
			// neighbour ahead at e + dir * 3 lies to the left.
			boolean back = serpentine && (y & 1) == 1;
			int dir = back ? -1 : 1;
			for (int n = 0, x = back ? w - 1 : 0; n < w; n++, x += dir) {
				int p = in[y * w + x];
				int[] c = { (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff };
				if (!colorDither)
					c[0] = c[1] = c[2] = ImageMath.brightness(p);
				// The +1 skips the spare pixel, so x = 0 writes its behind neighbour into slot 0
				// and x = w - 1 writes ahead into slot w + 1 without bounds checks.
				int e = (x + 1) * 3;
				for (int k = 0; k < 3; k++)
					c[k] = Math.max(0, Math.min(255, Math.round(c[k] + err[e + k])));
				int q = nearest(c[0], c[1], c[2]);
				out[y * w + x] = (p & 0xff000000) | q;
				if (!dither)
					continue;
				for (int k = 0; k < 3; k++) {
					// Shifts 16, 8, 0 pick red, green, blue of the chosen colour; d is what the
					// clamped wanted value missed by.
					float d = c[k] - ((q >> (16 - 8 * k)) & 0xff);
					err[e + dir * 3 + k] += d * 7 / 16;
					next[e - dir * 3 + k] += d * 3 / 16;
					next[e + k] += d * 5 / 16;
					next[e + dir * 3 + k] += d / 16;
				}
			}
			float[] t = err;
			err = next;
			next = t;
			// After the swap, next holds the row just used, which must be zeroed before it
			// collects error for the row after.
			Arrays.fill(next, 0);
		}
		return out;
	}
}
