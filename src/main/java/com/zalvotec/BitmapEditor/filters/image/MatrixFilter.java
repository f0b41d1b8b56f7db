/*
 * The constructor reads the matrix values and inverts their 2x2 scale and skew part.
 * transformSpace sizes the output to the transformed bounding box and records both centres.
 * transformInverse maps each output pixel back to the source through the inverse. filter runs the
 * base transform and then optionally crops. The two rectangle getters report on the last filter()
 * and return null before the first call.
 */
package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Transforms a layer's image by the scale, rotation and skew of matrix about the image centre (the
 * translation is the layer's position, left to the caller). The output is the transformed image's
 * bounding box, the uncropped rectangle; with autocrop it is then cut to its non-transparent
 * pixels, the autocrop rectangle within it.
 */
public class MatrixFilter extends AbstractTransformFilter {

	/** The nine matrix values, as Matrix.getValues gives them. */
	private final float[] m = new float[9];
	private final float i00, i01, i10, i11;
	private final boolean autocrop;
	private float srcCX, srcCY, dstCX, dstCY;
	private Rect uncropped, crop;

	public MatrixFilter(Matrix matrix, boolean autocrop, ProgressEvents event) {
		super(event);
		matrix.getValues(m);
		// Only the linear part is inverted; translation and perspective values play no part in
		// transformInverse.
		float det = m[Matrix.MSCALE_X] * m[Matrix.MSCALE_Y] - m[Matrix.MSKEW_X] * m[Matrix.MSKEW_Y];
		// With a = SCALE_X, b = SKEW_X, c = SKEW_Y and d = SCALE_Y, the inverse of [[a, b], [c,
		// d]] is [[d, -b], [-c, a]] / det.
		i00 = m[Matrix.MSCALE_Y] / det;
		i01 = -m[Matrix.MSKEW_X] / det;
		i10 = -m[Matrix.MSKEW_Y] / det;
		i11 = m[Matrix.MSCALE_X] / det;
		this.autocrop = autocrop;
	}

	/** The bounding box of rect mapped by the whole matrix, translation included. */
	public Rect getTransformedBoundingBox(Rect rect) {
		float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float x = (i & 1) == 0 ? rect.left : rect.right, y = i < 2 ? rect.top : rect.bottom;
			// q is the perspective divisor, 1 for an affine matrix, so corners are mapped as the
			// full matrix maps them.
			float q = m[Matrix.MPERSP_0] * x + m[Matrix.MPERSP_1] * y + m[Matrix.MPERSP_2];
			float mx = (m[Matrix.MSCALE_X] * x + m[Matrix.MSKEW_X] * y + m[Matrix.MTRANS_X]) / q;
			float my = (m[Matrix.MSKEW_Y] * x + m[Matrix.MSCALE_Y] * y + m[Matrix.MTRANS_Y]) / q;
			l = Math.min(l, mx);
			t = Math.min(t, my);
			r = Math.max(r, mx);
			b = Math.max(b, my);
		}
		return new Rect(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
	}

	/** Where the output of the last filter() lies within its uncropped rectangle. */
	public Rect getAutocropRect() {
		return crop;
	}

	/** The full transformed image of the last filter(), at (0, 0). */
	public Rect getUncroppedRect() {
		return uncropped;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		dst = super.filter(src, dst);
		// uncropped is set by transformSpace during super.filter; crop defaults to the whole
		// output.
		crop = uncropped;
		if (autocrop) {
			Rect bounds = dst.getAutocropBounds();
			// Empty bounds (nothing visible) or bounds covering the whole output leave the image
			// uncropped.
			if (!bounds.isEmpty() && !bounds.equals(uncropped)) {
				crop = bounds;
				dst = dst.getRectangleImage(bounds);
			}
		}
		return dst;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		srcCX = rect.width / 2f;
		srcCY = rect.height / 2f;
		// The bounding box of the scaled, rotated and skewed image. Example: a 90-degree rotation
		// of 100 x 50 has SCALE 0 and skews of -1 and 1, giving 50 x 100; each side is at least 1.
		float w = Math.abs(m[Matrix.MSCALE_X] * rect.width) + Math.abs(m[Matrix.MSKEW_X] * rect.height);
		float h = Math.abs(m[Matrix.MSKEW_Y] * rect.width) + Math.abs(m[Matrix.MSCALE_Y] * rect.height);
		rect.width = Math.max(1, Math.round(w));
		rect.height = Math.max(1, Math.round(h));
		uncropped = new Rect(0, 0, rect.width, rect.height);
		dstCX = rect.width / 2f;
		dstCY = rect.height / 2f;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// Pixel centres (+0.5) are taken relative to the output centre, mapped back and moved to
		// the source centre. The -0.5 returns to source index coordinates, so centre maps to
		// centre.
		float px = x + 0.5f - dstCX, py = y + 0.5f - dstCY;
		out[0] = i00 * px + i01 * py + srcCX - 0.5f;
		out[1] = i10 * px + i11 * py + srcCY - 0.5f;
	}
}
