package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Each colour channel becomes the smallest value of that channel in the 3x3 neighbourhood. Alpha
 * is kept.
 */
public class MinimumFilter extends AbstractWholeImageFilter {

	public MinimumFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		return eachChannel3x3(w, h, in, v -> Arrays.stream(v).min().getAsInt());
	}
}
