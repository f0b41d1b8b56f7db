/*
 * distort receives the offsets dx and dy and the distance d from AbstractCentreFilter, and writes
 * the source position seen through the glass. It traces the bend of a vertical ray at the sphere
 * surface down to the image.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * A glass half-sphere of radius (fraction of the shorter side) laid on the image at centre
 * (fractions of width and height). Rays seen straight from above bend at its surface by the
 * refraction index (1 = plain glass pane, above 1 magnifies, below 1 shrinks) and meet the image
 * below it.
 */
public class SphereFilter extends AbstractCentreFilter {

	private final float refractionIndex;

	public SphereFilter(float refractionIndex, float radius, float centreX, float centreY, ProgressEvents event) {
		super(centreX, centreY, radius, event);
		this.refractionIndex = refractionIndex;
	}

	@Override
	void distort(int x, int y, float dx, float dy, double d, float[] out) {
		// incidence angle against the surface normal, and the refracted angle
		double in = Math.asin(d / r);
		// The min keeps asin defined when an index below 1 would bend the ray past 90 degrees.
		double refracted = Math.asin(Math.min(1, Math.sin(in) / refractionIndex));
		double height = Math.sqrt(r * r - d * d);
		// height is the glass thickness above the pixel, and the sideways shift is height times
		// the tangent of the bend. Dividing by d lets the multiplication by dx and dy point the
		// shift along the radius.
		double shift = height * Math.tan(in - refracted) / d;
		out[0] = x - (float) (dx * shift);
		out[1] = y - (float) (dy * shift);
	}
}
