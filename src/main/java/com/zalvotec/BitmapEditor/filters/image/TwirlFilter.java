package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Twirls the image around centre (fractions of width and height): pixels turn by angle (radians)
 * at the centre, less further out, and not at all from radius (fraction of the shorter side) on.
 */
public class TwirlFilter extends AbstractTransformFilter {

	private final float angle, centreX, centreY, radius;
	private float cx, cy, r;

	public TwirlFilter(float angle, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		this.angle = angle;
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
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
		if (d >= r)
			return;
		double a = angle * (r - d) / r;
		double cos = Math.cos(a), sin = Math.sin(a);
		out[0] = cx + (float) (dx * cos - dy * sin);
		out[1] = cy + (float) (dx * sin + dy * cos);
	}
}
