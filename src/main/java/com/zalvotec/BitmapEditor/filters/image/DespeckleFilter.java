package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Removes speckles: a colour channel brighter or darker than all of its 8 neighbours is pulled
 * back into their range, so isolated dots vanish while edges stay. Alpha is kept.
 */
public class DespeckleFilter extends AbstractWholeImageFilter {

	public DespeckleFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			int[] nb = new int[9];
			for (int x = 0; x < w; x++) {
				for (int k = 0; k < 9; k++)
					nb[k] = pixel(in, w, h, x + k % 3 - 1, y + k / 3 - 1);
				int rgb = nb[4] & 0xff000000;
				for (int s = 0; s < 24; s += 8) {
					int min = 255, max = 0;
					for (int k = 0; k < 9; k++)
						if (k != 4) {
							int c = (nb[k] >> s) & 0xff;
							min = Math.min(min, c);
							max = Math.max(max, c);
						}
					rgb |= Math.max(min, Math.min(max, (nb[4] >> s) & 0xff)) << s;
				}
				out[y * w + x] = rgb;
			}
		});
		return out;
	}
}
