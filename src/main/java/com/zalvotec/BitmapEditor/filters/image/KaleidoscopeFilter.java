/*
 * Inverse mapping for a kaleidoscope. For each output pixel, transformInverse converts the
 * position to polar form around cx, cy, which come from the base class. It folds the angle into
 * one mirrored half-segment and, when r is positive, folds the distance back and forth at r. It
 * then returns the source point in cartesian form.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Kaleidoscope around centre (fractions of width and height): the wedge of the image starting at
 * angle (radians) is mirrored into sides pairs of segments, the pattern turned by angle2. With a
 * radius (fraction of the shorter side) above 0, distances beyond it are mirrored back inwards.
 * Fewer than one side leaves the image as it is.
 */
public class KaleidoscopeFilter extends AbstractCentreFilter {

	private final int sides;
	private final float angle, angle2;

	public KaleidoscopeFilter(int sides, float angle, float angle2, float centreX, float centreY, float radius, ProgressEvents event) {
		super(centreX, centreY, radius, event);
		this.sides = sides;
		this.angle = angle;
		this.angle2 = angle2;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		if (sides < 1) {
			out[0] = x;
			out[1] = y;
			return;
		}
		float dx = x - cx, dy = y - cy;
		double d = Math.hypot(dx, dy);
		double seg = 2 * Math.PI / sides;
		double t = Math.atan2(dy, dx) - angle2;
		// Java's % keeps the sign of the dividend, so adding seg and taking % again brings
		// negative angles into [0, seg).
		t = ((t % seg) + seg) % seg;
		// Example: sides = 4 gives seg = 90 degrees; a pixel at 60 degrees folds to 30, so each
		// segment mirrors its neighbour.
		if (t > seg / 2)
			t = seg - t;
		t += angle;
		if (r > 0) {
			// Example with r = 100: d = 150 folds to 50, and d = 250 first wraps to 50 and stays
			// there.
			d %= 2 * r;
			if (d > r)
				d = 2 * r - d;
		}
		out[0] = cx + (float) (d * Math.cos(t));
		out[1] = cy + (float) (d * Math.sin(t));
	}
}
