/*
 * transformSpace records the source size, its centre and the centre-to-corner radius;
 * transformInverse then maps each output pixel back to a source point by type, and needs those
 * values first.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Polar coordinates around the image centre. Type 0 (rectangular to polar) wraps the image into a
 * disc: its x becomes the angle and its bottom edge the centre. Type 1 (polar to rectangular)
 * undoes that. Type 2 inverts the image in the circle that touches its shorter sides.
 */
public class PolarFilter extends AbstractTransformFilter {

	private final int type;
	private float w, h, cx, cy, rMax;

	public PolarFilter(int type, ProgressEvents event) {
		super(event);
		this.type = type;
		// Type 2 samples far outside the source for pixels near the centre, so it takes EDGE_ZERO;
		// the other types clamp.
		edgeAction = type == 2 ? EDGE_ZERO : EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		w = getOrigWidth(rect.width);
		h = getOrigHeight(rect.height);
		cx = w / 2;
		cy = h / 2;
		rMax = (float) Math.hypot(cx, cy);
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - cx, dy = y - cy;
		if (type == 0) {
			out[0] = (float) ((Math.atan2(dy, dx) + Math.PI) / (2 * Math.PI) * w);
			// Because rMax is the half-diagonal, a corner maps to y = 0 and the centre to y = h.
			out[1] = h * (1 - (float) Math.hypot(dx, dy) / rMax);
		} else if (type == 1) {
			double a = x / w * 2 * Math.PI - Math.PI;
			float d = (1 - y / h) * rMax;
			out[0] = cx + d * (float) Math.cos(a);
			out[1] = cy + d * (float) Math.sin(a);
		} else {
			float d2 = dx * dx + dy * dy;
			// Example: on a 200x100 image, min(cx, cy) = 50, so a pixel 25 from the centre samples
			// 2500 / 25 = 100 out.
			float k = d2 > 0 ? Math.min(cx, cy) * Math.min(cx, cy) / d2 : 1e6f;
			out[0] = cx + dx * k;
			out[1] = cy + dy * k;
		}
	}
}
