/*
 * A displacement filter: transformSpace fixes the noise grain from the render zoom.
 * transformInverse offsets each output pixel by two turbulence lookups to find the point it
 * samples. Samples that land off the image follow EDGE_CLAMP.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Marbles the image: each pixel is moved by fractal noise whose grain is xScale by yScale pixels.
 * The move reaches amount times the scale on each axis; turbulence is the number of noise octaves.
 */
public class MarbleFilter extends AbstractTransformFilter {

	private final float xScale, yScale, amount, turbulence;
	private float sx, sy;

	public MarbleFilter(float xScale, float yScale, float amount, float turbulence, ProgressEvents event) {
		super(event);
		this.xScale = xScale;
		this.yScale = yScale;
		this.amount = amount;
		this.turbulence = turbulence;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		// Multiplied by getOrigZoom so that grain and displacement follow the zoom of the rendered
		// image.
		sx = xScale * getOrigZoom();
		sy = yScale * getOrigZoom();
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// A scale of 0 or less feeds a fixed 0 into the noise instead of dividing by it.
		float u = sx > 0 ? x / sx : 0, v = sy > 0 ? y / sy : 0;
		out[0] = x + amount * sx * ImageMath.turbulence(u, v, turbulence, false);
		// The offsets 5.3 and 9.1 read another part of the noise field, so the vertical move is
		// not a copy of the horizontal one.
		out[1] = y + amount * sy * ImageMath.turbulence(u + 5.3f, v + 9.1f, turbulence, false);
	}
}
