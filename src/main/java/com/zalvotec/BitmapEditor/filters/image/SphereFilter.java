package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * A glass half-sphere of radius (fraction of the shorter side) laid on the image at centre
 * (fractions of width and height). Rays seen straight from above bend at its surface by the
 * refraction index (1 = plain glass pane, above 1 magnifies, below 1 shrinks) and meet the image
 * below it.
 */
public class SphereFilter extends AbstractTransformFilter {

	private final float refractionIndex, radius, centreX, centreY;
	private float cx, cy, r;

	public SphereFilter(float refractionIndex, float radius, float centreX, float centreY, ProgressEvents event) {
		super(event);
		this.refractionIndex = refractionIndex;
		this.radius = radius;
		this.centreX = centreX;
		this.centreY = centreY;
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
		// incidence angle against the surface normal, and the refracted angle
		double in = Math.asin(d / r);
		double refracted = Math.asin(Math.min(1, Math.sin(in) / refractionIndex));
		double height = Math.sqrt(r * r - d * d);
		double shift = height * Math.tan(in - refracted) / d;
		out[0] = x - (float) (dx * shift);
		out[1] = y - (float) (dy * shift);
	}
}
