package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Noise reduction: each colour channel becomes the median of that channel in the 3x3
 * neighbourhood; alpha is kept.
 */
public class ReduceNoiseFilter extends AbstractWholeImageFilter {

	public ReduceNoiseFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			int[] nb = new int[9];
			int[] v = new int[9];
			for (int x = 0; x < w; x++) {
				for (int k = 0; k < 9; k++)
					nb[k] = pixel(in, w, h, x + k % 3 - 1, y + k / 3 - 1);
				int rgb = nb[4] & 0xff000000;
				for (int s = 0; s < 24; s += 8) {
					for (int k = 0; k < 9; k++) {
						int c = (nb[k] >> s) & 0xff;
						int j = k;
						for (; j > 0 && v[j - 1] > c; j--)
							v[j] = v[j - 1];
						v[j] = c;
					}
					rgb |= v[4] << s;
				}
				out[y * w + x] = rgb;
			}
		});
		return out;
	}
}
