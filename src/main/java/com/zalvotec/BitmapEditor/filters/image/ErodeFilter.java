/*
 * Morphological erosion on a black-and-white mask: a black pixel (m[i] true) becomes WHITE when
 * its non-black neighbours, 8 minus blackNeighbours, reach need.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Shrinks the black areas: a black pixel turns white when at least 9 - threshold of its 8
 * neighbours are white (threshold 1..10; 8 and above need one).
 */
public class ErodeFilter extends AbstractBinaryFilter {

	private final int need;

	public ErodeFilter(int threshold, ProgressEvents event) {
		super(event);
		// Clamped to 1..8 as in dilation; threshold 5 needs 4 white neighbours.
		need = Math.max(1, Math.min(8, 9 - threshold));
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		return eachPixel(w, h, in, (m, x, y, i) -> m[i] && 8 - blackNeighbours(m, w, h, x, y, true) >= need ? WHITE : in[i]);
	}
}
