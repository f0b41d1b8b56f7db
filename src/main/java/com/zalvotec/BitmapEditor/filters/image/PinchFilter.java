/*
 * Gives the centre-filter base the source point for each destination pixel: the offset (dx, dy) is
 * scaled by s, rotated by a, and added to cx, cy.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Pinches the image towards centre (fractions of width and height) within radius (fraction of the
 * shorter side) by amount 0..1, and twists it there by up to angle (radians) at the centre, fading
 * to nothing at the radius.
 */
public class PinchFilter extends AbstractCentreFilter {

	private final float angle, amount;

	public PinchFilter(float angle, float centreX, float centreY, float radius, float amount, ProgressEvents event) {
		super(centreX, centreY, radius, event);
		this.angle = angle;
		this.amount = amount;
	}

	@Override
	void distort(int x, int y, float dx, float dy, double d, float[] out) {
		double t = d / r;
		// the source lies further out than the destination, most of all near the centre
		double s = Math.pow(Math.sin(Math.PI / 2 * t), -amount);
		// The twist falls with the square of the remaining distance: at t = 0.5 it is a quarter of
		// angle, and at t = 1 it is zero.
		double a = angle * (1 - t) * (1 - t);
		double cos = Math.cos(a), sin = Math.sin(a);
		out[0] = cx + (float) (s * (dx * cos - dy * sin));
		out[1] = cy + (float) (s * (dx * sin + dy * cos));
	}
}
