/*
 * Maps each output pixel back to a source position for the inherited transform pass.
 * transformSpace runs first for a render and sets the lift line, the zoomed roll radius and the
 * size. transformInverse reads these for every pixel, tries the layers that could lie over it top
 * first, and takes the first whose source point falls inside the image.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Page curl. angle (radians) points from the curled corner into the page; the page is lifted
 * along a line across that direction, transition 0..1 of the way over the image, and rolled over
 * a cylinder of radius (pixels) back onto the page. Where the page is lifted away the result is
 * transparent.
 */
public class CurlFilter extends AbstractTransformFilter {

	private final float transition, dx, dy, radius;
	/**
	 * Set by transformSpace and only read by transformInverse, so it must run first.
	 */
	private float liftAt, r, w, h;

	public CurlFilter(float transition, float angle, float radius, ProgressEvents event) {
		super(event);
		this.transition = transition;
		this.dx = (float) Math.cos(angle);
		this.dy = (float) Math.sin(angle);
		this.radius = radius;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		w = getOrigWidth(rect.width);
		h = getOrigHeight(rect.height);
		// min and max are the smallest and largest projections of the image corners onto the
		// direction, e.g. 100 x 50 with angle 0 gives 0 and 100, so transition 0.3 puts the lift
		// line at 30.
		float min = Math.min(0, w * dx) + Math.min(0, h * dy);
		float max = Math.max(0, w * dx) + Math.max(0, h * dy);
		liftAt = min + transition * (max - min);
		r = radius * getOrigZoom();
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// s: distance past the lift line into the flat page. The candidates, top layer first, are
		// the page's back lying flat over the page, the upper and the lower half of the roll, and
		// the flat page itself; each is given as the arc length L from the lift line.
		float s = x * dx + y * dy - liftAt;
		// NaN marks a missing roll layer; the roll exists only within one radius before the lift
		// line.
		float upper = Float.NaN, lower = Float.NaN;
		if (r > 0 && s <= 0 && s >= -r) {
			// a is the angle on the cylinder: s = 0 gives lower 0 and upper pi * r, and s = -r
			// gives pi * r / 2 for both.
			float a = (float) Math.asin(-s / r);
			upper = r * ((float) Math.PI - a);
			lower = r * a;
		}
		// Past the lift line, the page's back lies flat after half a turn of the roll, an extra pi
		// * r of arc.
		float[] arcs = { s >= 0 ? s + (float) Math.PI * r : Float.NaN, upper, lower };
		for (float l : arcs) {
			if (Float.isNaN(l)) continue;
			// Takes the source point L behind the lift line, on the part of the page that was
			// lifted.
			float sx = x - (s + l) * dx, sy = y - (s + l) * dy;
			if (sx >= 0 && sy >= 0 && sx <= w - 1 && sy <= h - 1) {
				out[0] = sx;
				out[1] = sy;
				return;
			}
		}
		// When no layer hits, pixels past the line show the flat page unchanged, and pixels before
		// it get a position outside the image.
		out[0] = s >= 0 ? x : -2;
		out[1] = s >= 0 ? y : -2;
	}
}
