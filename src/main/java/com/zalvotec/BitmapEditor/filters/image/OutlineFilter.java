/*
 * Hollows the black shapes of a binary image and leaves one-pixel borders, using the mask m and
 * the WHITE value that the binary base supplies.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Keeps only the outline of the black areas: black pixels whose four direct neighbours are all
 * black (the image edge counts as black) turn white.
 */
public class OutlineFilter extends AbstractBinaryFilter {

	public OutlineFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		// The bounds tests come first, so neighbours are read only inside the image and a border
		// pixel passes on its outer side; pixels that are not hollowed keep their input value.
		return eachPixel(w, h, in, (m, x, y, i) ->
			m[i] && (x == 0 || m[i - 1]) && (x == w - 1 || m[i + 1]) && (y == 0 || m[i - w]) && (y == h - 1 || m[i + w]) ? WHITE : in[i]);
	}
}
