/*
 * Supplies a random displacement to the inherited transform pass. transformSpace scales the
 * distance by the original zoom once per render. transformInverse then offsets each pixel by a
 * distance and direction hashed from its coordinates.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Moves each pixel a random distance of up to scale pixels in a random direction. The randomness
 * is a hash of the position, so the same pixel always moves the same way.
 */
public class DiffuseFilter extends AbstractTransformFilter {

	private final float scale;
	private float s;

	public DiffuseFilter(float scale, ProgressEvents event) {
		super(event);
		this.scale = scale;
		// Displaced positions outside the image clamp to the edge pixels.
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		s = scale * getOrigZoom();
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// Seeds 1 and 2 give separate hashes for the direction and the distance.
		double a = ImageMath.random(x, y, 1) * 2 * Math.PI;
		float d = s * ImageMath.random(x, y, 2);
		out[0] = x + d * (float) Math.cos(a);
		out[1] = y + d * (float) Math.sin(a);
	}
}
