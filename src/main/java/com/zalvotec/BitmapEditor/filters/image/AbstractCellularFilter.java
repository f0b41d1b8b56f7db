/*
 * Computes a Voronoi cell pattern over the image. filterPixels calls evaluate at every pixel
 * centre. evaluate searches the nearby lattice cells for the two nearest jittered feature points
 * and leaves the second distance and the nearest point in fields. filterPixels reads those fields
 * at once to fetch the cell's colour and passes it, with both distances, to cellPixel. Rows run in
 * order on the calling thread.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.filters.math.Function2D;

/**
 * Base of the Voronoi filters. One feature point sits in each cell of a hexagonal lattice of
 * spacing scale pixels, moved at random by up to a quarter of the spacing. Every pixel belongs to
 * the nearest point and takes the image colour found there; cellPixel then shapes it by the
 * distances to the nearest and second nearest points.
 */
public abstract class AbstractCellularFilter extends AbstractWholeImageFilter implements Function2D {

	/**
	 * Height of one hexagonal row in spacings: the square root of 3 over 2.
	 */
	private static final float ROW = 0.8660254f;

	private final float scale;
	/** Set by evaluate: distance to the second nearest point (in spacings) and the nearest point (in pixels). */
	private float f2, pointX, pointY;

	AbstractCellularFilter(float scale, ProgressEvents event) {
		super(event);
		// At least one pixel per spacing, so the divisions by scale below never use zero or a
		// smaller value.
		this.scale = Math.max(1, scale);
	}

	/** Distance from pixel point (x, y) to the nearest feature point, in lattice spacings. */
	@Override
	public float evaluate(float x, float y) {
		float u = x / scale, v = y / scale;
		// Index of the hex row that contains v; rows j0-1 to j0+1 are searched.
		int j0 = (int) Math.floor(v / ROW);
		float f1 = Float.MAX_VALUE;
		f2 = Float.MAX_VALUE;
		for (int j = j0 - 1; j <= j0 + 1; j++) {
			// Odd rows sit half a spacing to the right, which makes the lattice hexagonal.
			float shift = (j & 1) * 0.5f;
			int i0 = (int) Math.floor(u - shift);
			for (int i = i0 - 1; i <= i0 + 1; i++) {
				// The unmoved point is the cell centre, i + shift + 0.5; the last argument to
				// random gives x and y separate values.
				float px = i + shift + 0.5f + (ImageMath.random(i, j, 0) - 0.5f) * 0.5f;
				float py = (j + 0.5f + (ImageMath.random(i, j, 1) - 0.5f) * 0.5f) * ROW;
				float d = (float) Math.hypot(px - u, py - v);
				// A new nearest point pushes the old nearest into second place; otherwise the new
				// point may still beat the second.
				if (d < f1) {
					f2 = f1;
					f1 = d;
					// Stored in pixels so filterPixels can read the image colour at the point.
					pointX = px * scale;
					pointY = py * scale;
				} else if (d < f2) {
					f2 = d;
				}
			}
		}
		return f1;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Progress counts rows from 1, matching the total h given by
			// AbstractWholeImageFilter.filter.
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				// The pixel centre is sampled. f2, pointX and pointY are read right after this
				// call, before the next evaluate replaces them.
				float f1 = evaluate(x + 0.5f, y + 0.5f);
				// The point may lie outside the image; pixel clamps it to the nearest edge pixel.
				out[y * w + x] = cellPixel(pixel(in, w, h, (int) pointX, (int) pointY), f1, f2);
			}
		}
		return out;
	}

	/** The pixel of a cell of colour color, at distance f1 from its point and f2 from the next one. */
	protected abstract int cellPixel(int color, float f1, float f2);
}
