/*
 * Base for distortions about a centre point. transformSpace turns the fractional centre and radius
 * into whole-layer pixels in cx, cy and r. transformInverse then leaves the centre, and every
 * pixel on or beyond the radius, unmoved, and hands the rest to distort. The default distort keeps
 * every pixel in place.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Base of the transforms about a centre (fractions of width and height) within a radius (a
 * fraction of the shorter side unless the filter sets r itself). Edge pixels are repeated.
 */
public abstract class AbstractCentreFilter extends AbstractTransformFilter {

	final float centreX, centreY, radius;
	/**
	 * Whole-layer pixel values, worked out again on every filter() call by transformSpace.
	 */
	float cx, cy, r;

	AbstractCentreFilter(float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		// Whole-layer sizes keep the centre in the same place in a partial preview; a centreX of
		// 0.5 on an 800-pixel layer gives cx = 400.
		cx = centreX * getOrigWidth(rect.width);
		cy = centreY * getOrigHeight(rect.height);
		r = radius * getOrigSize(rect.width, rect.height);
	}

	/** Keeps (x, y) at the centre and from the radius on; distort moves the points between. */
	@Override
	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - cx, dy = y - cy;
		double d = Math.hypot(dx, dy);
		// out starts as the identity, so both the early return and a distort that writes nothing
		// leave the pixel where it is.
		out[0] = x;
		out[1] = y;
		// distort never gets a d of zero, so it may divide by d.
		if (d >= r || d == 0)
			return;
		distort(x, y, dx, dy, d, out);
	}

	/** Writes to out the source of (x, y), which lies dx, dy (distance d) from the centre. */
	void distort(int x, int y, float dx, float dy, double d, float[] out) {
	}
}
