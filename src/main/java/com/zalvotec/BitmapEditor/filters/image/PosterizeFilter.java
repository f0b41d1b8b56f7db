/*
 * transfer maps a channel value v to one of levels steps, and the transfer base applies it to
 * every channel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Quantises every channel to numLevels evenly spaced levels from black to white; fewer than 2
 * levels act as 2.
 */
public class PosterizeFilter extends AbstractTransferFilter {

	private final int levels;

	public PosterizeFilter(int numLevels, ProgressEvents event) {
		super(event);
		this.levels = Math.max(2, numLevels);
	}

	@Override
	protected float transfer(float v, int c) {
		// Example with 4 levels: v = 0.6 gives (int) 2.4 = 2, which is 2/3; v = 1 would give 4 and
		// is capped at 3.
		return Math.min(levels - 1, (int) (v * levels)) / (float) (levels - 1);
	}
}
