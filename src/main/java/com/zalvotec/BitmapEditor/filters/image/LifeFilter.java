/*
 * Runs one Life step through eachPixel, where m marks the black pixels that count as alive.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * One generation of Conway's Game of Life with the black pixels alive: a black pixel with 2 or 3
 * black neighbours survives, one with fewer or more dies (white); a white pixel with exactly 3
 * is born (black).
 */
public class LifeFilter extends AbstractBinaryFilter {

	public LifeFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		return eachPixel(w, h, in, (m, x, y, i) -> {
			int n = blackNeighbours(m, w, h, x, y, false);
			// Survivors and white pixels that are not born keep their original value; only deaths
			// and births write WHITE or BLACK.
			return m[i] ? (n == 2 || n == 3 ? in[i] : WHITE) : n == 3 ? BLACK : in[i];
		});
	}
}
