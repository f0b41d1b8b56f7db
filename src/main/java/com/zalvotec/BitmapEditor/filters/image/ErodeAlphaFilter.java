/*
 * Shrinks the visible area of a layer by blurring its alpha, passing it through a smooth step and
 * using the result as an upper bound on each pixel's own alpha. filter stores the blurred pixels,
 * the width and the partial-render offsets before calling super.filter, and filterRGB reads them,
 * so it only works during filter.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Erodes the alpha edge: the alpha is blurred (radius 3 pixels), then put through a smooth
 * threshold (threshold 0..1, the soft band softness 0..1 wide around it); alpha only decreases.
 */
public class ErodeAlphaFilter extends AbstractPointFilter {

	private static final float RADIUS = 3;

	private final float lower, upper;
	private int[] blurred;
	private int width, offsetX, offsetY;

	public ErodeAlphaFilter(float threshold, float softness, ProgressEvents event) {
		super(event);
		// The soft band is clamped into 0..1: threshold 0.5 with softness 0.4 gives 0.3..0.7.
		lower = ImageMath.clamp(threshold - softness / 2, 0, 1);
		upper = ImageMath.clamp(threshold + softness / 2, 0, 1);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		width = src.getWidth();
		offsetX = getPartialRenderOffsetX();
		offsetY = getPartialRenderOffsetY();
		// The whole source is blurred, colour included, but only the alpha byte of the result is
		// read.
		blurred = GaussianFilter.blur(getRGB(src, 0, 0, width, src.getHeight(), null), width, src.getHeight(), RADIUS * getOrigZoom());
		try {
			return super.filter(src, dst);
		} finally {
			// Cleared in finally so the buffer is released even when filtering throws.
			blurred = null;
		}
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// The offsets shift x and y into the source-local buffer.
		float a = (blurred[(y - offsetY) * width + x - offsetX] >>> 24) / 255f;
		int e = (int) (ImageMath.smoothStep(lower, upper, a) * 255 + 0.5f);
		// Taking the minimum means alpha can only fall.
		return (Math.min(rgb >>> 24, e) << 24) | (rgb & 0xffffff);
	}
}
