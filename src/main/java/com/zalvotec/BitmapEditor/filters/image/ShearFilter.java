/*
 * Computes the inverse of the shear matrix [[1, tx], [ty, 1]] once. transformInverse then applies
 * it to map each output pixel back to its source about the centre. The centre is set by
 * transformSpace, so transformSpace must run before transformInverse.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Shears the image about its centre: rows slide sideways by tan(xangle) per pixel of height and
 * columns slide down by tan(yangle) per pixel of width (angles in radians). The image keeps its
 * size, so the corners that leave it are cut and the uncovered parts are transparent.
 */
public class ShearFilter extends AbstractTransformFilter {

	private final float m00, m01, m10, m11;
	private float cx, cy;

	public ShearFilter(float xangle, float yangle, ProgressEvents event) {
		super(event);
		float tx = (float) Math.tan(xangle), ty = (float) Math.tan(yangle);
		// With only one angle set, det is 1 and the inverse just negates that shear. For example,
		// tx = 0.5 maps a pixel at dy = 10 back by 5 across.
		float det = 1 - tx * ty;
		m00 = 1 / det;
		m01 = -tx / det;
		m10 = -ty / det;
		m11 = 1 / det;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		cx = getOrigWidth(rect.width) / 2;
		cy = getOrigHeight(rect.height) / 2;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - cx, dy = y - cy;
		out[0] = cx + m00 * dx + m01 * dy;
		out[1] = cy + m10 * dx + m11 * dy;
	}
}
