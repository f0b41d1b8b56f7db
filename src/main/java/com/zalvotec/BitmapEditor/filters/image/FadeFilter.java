/*
 * Scales each pixel's alpha by a factor from its position projected onto the angle direction.
 * setDimensions stores the layer centre and the layer's extent along that direction. Projecting
 * from the centre and dividing by the extent then gives 0..1 from one edge to the other, which
 * filterRGB maps to the fade.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Fades the alpha along the direction angle (radians; 0 = left to right). Position runs 0..1 across
 * the whole layer, or with sides = 2 from 0 at the middle to 1 at both ends; alpha rises from 0 at
 * fadeStart to full over fadeWidth; invert swaps the faded and kept parts.
 */
public class FadeFilter extends AbstractPointFilter {

	private final float cos, sin, fadeStart, fadeWidth;
	private final int sides;
	private final boolean invert;
	private float cx, cy, extent;

	public FadeFilter(float angle, int sides, float fadeStart, float fadeWidth, boolean invert, ProgressEvents event) {
		super(event);
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.sides = sides;
		this.fadeStart = fadeStart;
		this.fadeWidth = fadeWidth;
		this.invert = invert;
	}

	@Override
	public void setDimensions(int width, int height) {
		float w = getOrigWidth(width), h = getOrigHeight(height);
		cx = w / 2;
		cy = h / 2;
		// A 200 x 100 layer gives extent 200 at angle 0 and 100 at a quarter turn; at least 1
		// avoids a zero divisor.
		extent = Math.max(1, Math.abs(w * cos) + Math.abs(h * sin));
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// The + 0.5 measures from pixel centres.
		float p = ((x + 0.5f - cx) * cos + (y + 0.5f - cy) * sin) / extent + 0.5f;
		if (sides == 2)
			p = Math.abs(2 * p - 1);
		// With fadeWidth 0 the fade is a hard cut at fadeStart.
		float f = fadeWidth > 0 ? ImageMath.clamp((p - fadeStart) / fadeWidth, 0, 1) : p >= fadeStart ? 1 : 0;
		if (invert)
			f = 1 - f;
		return ((int) ((rgb >>> 24) * f + 0.5f) << 24) | (rgb & 0xffffff);
	}
}
