/*
 * filter blurs the whole source once and keeps the result in blurred for the duration of
 * super.filter. filterRGB then thresholds each blurred pixel into a colour. The partial render
 * offsets are stored so filterRGB can turn its coordinates into an index of the rendered area's
 * array.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Rubber stamp: the image is blurred by radius (pixels), then its brightness is thresholded at
 * threshold (0..1) with a soft band softness (0..1) wide, giving lightColor above and darkColor
 * below.
 */
public class StampFilter extends AbstractPointFilter {

	private final float radius, lower, upper;
	private final int lightColor, darkColor;
	private int[] blurred;
	private int width, offsetX, offsetY;

	public StampFilter(float threshold, float radius, float softness, int lightColor, int darkColor, ProgressEvents event) {
		super(event);
		this.radius = radius;
		this.lower = threshold - softness / 2;
		this.upper = threshold + softness / 2;
		this.lightColor = lightColor;
		this.darkColor = darkColor;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		width = src.getWidth();
		int h = src.getHeight();
		offsetX = getPartialRenderOffsetX();
		offsetY = getPartialRenderOffsetY();
		int[] p = getRGB(src, 0, 0, width, h, null);
		// The blur runs on premultiplied colours, so transparent pixels do not bleed their hidden
		// colour into the edges.
		ImageMath.premultiply(p, 0, p.length);
		p = GaussianFilter.blur(p, width, h, radius * getOrigZoom());
		ImageMath.unpremultiply(p, 0, p.length);
		blurred = p;
		try {
			return super.filter(src, dst);
		} finally {
			// blurred is cleared after every run, even one that throws, so the array is not held
			// between renders.
			blurred = null;
		}
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int q = blurred[(y - offsetY) * width + x - offsetX];
		// threshold 0.5 with softness 0.2 gives a band of 0.4 to 0.6. A blurred brightness of 0.5
		// lands midway and gives an even mix of the two colours.
		int c = ImageMath.mixColors(ImageMath.smoothStep(lower, upper, ImageMath.brightness(q) / 255f), darkColor, lightColor);
		return ((c >>> 24) * (q >>> 24) / 255 << 24) | (c & 0xffffff);
	}
}
