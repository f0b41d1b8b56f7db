package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Pinches the image towards centre (fractions of width and height) within radius (fraction of the
 * shorter side) by amount 0..1, and twists it there by up to angle (radians) at the centre, fading
 * to nothing at the radius.
 */
public class PinchFilter extends AbstractTransformFilter {

	private final float angle, centreX, centreY, radius, amount;
	private float cx, cy, r;

	public PinchFilter(float angle, float centreX, float centreY, float radius, float amount, ProgressEvents event) {
		super(event);
		this.angle = angle;
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
		this.amount = amount;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		cx = centreX * getOrigWidth(rect.width);
		cy = centreY * getOrigHeight(rect.height);
		r = radius * getOrigSize(rect.width, rect.height);
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - cx, dy = y - cy;
		double d = Math.hypot(dx, dy);
		out[0] = x;
		out[1] = y;
		if (d >= r || d == 0)
			return;
		double t = d / r;
		// the source lies further out than the destination, most of all near the centre
		double s = Math.pow(Math.sin(Math.PI / 2 * t), -amount);
		double a = angle * (1 - t) * (1 - t);
		double cos = Math.cos(a), sin = Math.sin(a);
		out[0] = cx + (float) (s * (dx * cos - dy * sin));
		out[1] = cy + (float) (s * (dx * sin + dy * cos));
	}
}
