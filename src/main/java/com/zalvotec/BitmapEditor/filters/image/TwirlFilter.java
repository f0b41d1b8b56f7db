/*
 * distort rotates each offset from the centre by an angle that falls linearly with distance, and
 * writes the result as the source position.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Twirls the image around centre (fractions of width and height): pixels turn by angle (radians)
 * at the centre, less further out, and not at all from radius (fraction of the shorter side) on.
 */
public class TwirlFilter extends AbstractCentreFilter {

	private final float angle;

	public TwirlFilter(float angle, float centreX, float centreY, float radius, ProgressEvents event) {
		super(centreX, centreY, radius, event);
		this.angle = angle;
	}

	@Override
	void distort(int x, int y, float dx, float dy, double d, float[] out) {
		// d = 0 turns by the full angle, and d = r / 2 turns by half of it.
		double a = angle * (r - d) / r;
		double cos = Math.cos(a), sin = Math.sin(a);
		out[0] = cx + (float) (dx * cos - dy * sin);
		out[1] = cy + (float) (dx * sin + dy * cos);
	}
}
