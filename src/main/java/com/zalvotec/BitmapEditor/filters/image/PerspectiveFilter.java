/*
 * The constructor builds a projective map from the unit square onto the quadrilateral once. For
 * each output pixel, transformInverse runs that map backwards to find the source point to sample.
 * transformSpace must run first, because it sets w and ht, which turn pixels into unit fractions
 * and back.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Maps the image onto the quadrilateral with corners top-left (x0,y0), top-right (x1,y1),
 * bottom-right (x2,y2) and bottom-left (x3,y3), given as fractions of the width and height
 * (0,0, 1,0, 1,1, 0,1 leaves the image as it is). Outside the quadrilateral is transparent.
 */
public class PerspectiveFilter extends AbstractTransformFilter {

	/** Unit square to quadrilateral: x = (a u + b v + c) / (g u + h v + 1), y = (d u + e v + f) / (same). */
	private final double a, b, c, d, e, f, g, h;
	/** The inverse, as the adjugate of that matrix. */
	private final double[] inv;
	private float w, ht;

	public PerspectiveFilter(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, ProgressEvents event) {
		super(event);
		// sx and sy are zero when the corners form a parallelogram, and the map is then affine
		// with g = h = 0. For example, the identity corners give sx = 0 - 1 + 1 - 0 = 0.
		double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
		if (sx == 0 && sy == 0) {
			g = h = 0;
		} else {
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
			double det = dx1 * dy2 - dx2 * dy1;
			g = (sx * dy2 - dx2 * sy) / det;
			h = (dx1 * sy - sx * dy1) / det;
		}
		a = x1 - x0 + g * x1;
		b = x3 - x0 + h * x3;
		c = x0;
		d = y1 - y0 + g * y1;
		e = y3 - y0 + h * y3;
		f = y0;
		// Scaling a matrix leaves its projective map unchanged, so the adjugate can serve as the
		// inverse without dividing by the determinant; q absorbs the scale.
		inv = new double[] { e - f * h, c * h - b, b * f - c * e, f * g - d, a - c * g, c * d - a * f, d * h - e * g, b * g - a * h, a * e - b * d };
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		w = getOrigWidth(rect.width);
		ht = getOrigHeight(rect.height);
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		double px = x / w, py = y / ht;
		double q = inv[6] * px + inv[7] * py + inv[8];
		double u = (inv[0] * px + inv[1] * py + inv[2]) / q;
		double v = (inv[3] * px + inv[4] * py + inv[5]) / q;
		// a point behind the horizon of the plane would map back into the image mirrored
		if (g * u + h * v + 1 <= 0) {
			// -2 lies off the source image on both axes, so this pixel takes nothing from inside
			// the image.
			out[0] = out[1] = -2;
			return;
		}
		out[0] = (float) (u * w);
		out[1] = (float) (v * ht);
	}
}
