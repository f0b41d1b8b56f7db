package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Each colour channel becomes the median value of that channel in the 3x3 neighbourhood. Alpha is
 * kept.
 */
public class MedianFilter extends AbstractWholeImageFilter {

	public MedianFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		return eachChannel3x3(w, h, in, v -> {
			Arrays.sort(v);
			return v[4];
		});
	}
}
