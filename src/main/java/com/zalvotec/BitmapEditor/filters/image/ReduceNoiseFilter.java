/*
 * eachChannel3x3 passes the lambda one channel's nine neighbourhood values and uses the value it
 * returns.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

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
		return eachChannel3x3(w, h, in, v -> {
			Arrays.sort(v);
			// After the sort, index 4 of the nine values is the median.
			return v[4];
		});
	}
}
