/*
 * Passes each colour channel through eachChannel3x3, whose lambda receives a pixel's 3 x 3
 * neighbourhood in row-major order and returns the new channel value.
 */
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
		return eachChannel3x3(w, h, in, v -> {
			int min = 255, max = 0;
			// k = 4 is the centre and is left out, e.g. neighbours from 10 to 40 turn a centre of
			// 200 into 40 and leave 25 as it is.
			for (int k = 0; k < 9; k++)
				if (k != 4) {
					min = Math.min(min, v[k]);
					max = Math.max(max, v[k]);
				}
			return Math.max(min, Math.min(max, v[4]));
		});
	}
}
