/*
 * Overlays brightness contours. filterPixels converts pixels to brightness and blurs that map with
 * the inherited blur, then quantises it into numbered bands. A pixel is marked where its right or
 * lower neighbour lies in a different band, and the rows are drawn through eachRow.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Draws contour lines of brightness in contourColor over the image. The brightness (0..1) is
 * first smoothed by a blur of scale pixels; a line runs where levels * brightness + offset
 * crosses a whole number.
 */
public class ContourFilter extends AbstractWholeImageFilter {

	private final float levels;
	private final float scale;
	private final float offset;
	private final int contourColor;

	public ContourFilter(float levels, float scale, float offset, int contourColor, ProgressEvents event) {
		super(event);
		this.levels = levels;
		this.scale = scale;
		this.offset = offset;
		this.contourColor = contourColor;
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		float[] b = new float[w * h];
		for (int i = 0; i < b.length; i++)
			b[i] = ImageMath.brightness(in[i]) / 255f;
		blur(b, w, h, scale);
		final int[] band = new int[w * h];
		for (int i = 0; i < b.length; i++)
			band[i] = (int) Math.floor(levels * b[i] + offset);
		final int[] out = new int[w * h];
		// The contour colour's alpha becomes the blend weight, and the colour itself is made
		// opaque for the blend.
		final float alpha = (contourColor >>> 24) / 255f;
		final int opaque = contourColor | 0xff000000;
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				// Only the right and lower neighbours are compared, so a line is one pixel wide,
				// and the last column and row draw only toward their inner neighbours.
				boolean line = (x + 1 < w && band[i + 1] != band[i]) || (y + 1 < h && band[i + w] != band[i]);
				out[i] = line ? ImageMath.mixColors(alpha, in[i], opaque) : in[i];
			}
		});
		return out;
	}
}
