/*
 * The lambda given to eachRow fills row y. For each pixel it blends the seeds at the four
 * surrounding lattice corners along a smooth curve, adds noise, folds the value into 0..1, and
 * combines the opaque colour with the input pixel. Each row writes only its own slots of out.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Plasma clouds laid over the image by the PixelUtils mode operation. Each of red, green and
 * blue (or, with useColormap, one value shown through a rainbow) is a smooth field through seed
 * values on a lattice of scaling cells across the longer side, taken at random from seed or, with
 * useImageColors, from the image there; turbulence adds that much fractal noise. Values beyond
 * 0..1 fold back, so strong turbulence gives many bands.
 */
public class PlasmaFilter extends AbstractWholeImageFilter {

	private final float turbulence;
	private final float scaling;
	private final boolean useColormap;
	private final boolean useImageColors;
	private final int seed;
	private final int operation;

	public PlasmaFilter(float turbulence, float scaling, boolean useColormap, boolean useImageColors, int seed, int operation, ProgressEvents event) {
		super(event);
		this.turbulence = turbulence;
		this.scaling = Math.max(1, scaling);
		this.useColormap = useColormap;
		this.useImageColors = useImageColors;
		this.seed = seed;
		this.operation = operation;
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		// Example: an 800x600 image with scaling 4 gives 200-pixel cells, four across the longer
		// side.
		final float cell = Math.max(1, Math.max(w, h) / scaling);
		// A 200-pixel cell gives log2 50 = 5.6, which becomes 5 octaves.
		final int octaves = Math.max(1, Math.min(8, (int) (Math.log(cell / 4) / Math.log(2))));
		final int channels = useColormap ? 1 : 3;
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			float[] v = new float[3];
			for (int x = 0; x < w; x++) {
				float fx = x / cell, fy = y / cell;
				int ix = (int) fx, iy = (int) fy;
				float tx = curve(3, fx - ix), ty = curve(3, fy - iy);
				for (int c = 0; c < channels; c++) {
					float top = lattice(in, w, h, cell, ix, iy, c) * (1 - tx) + lattice(in, w, h, cell, ix + 1, iy, c) * tx;
					float bottom = lattice(in, w, h, cell, ix, iy + 1, c) * (1 - tx) + lattice(in, w, h, cell, ix + 1, iy + 1, c) * tx;
					float off = (seed * 7 + c * 31) % 251;
					float f = top + (bottom - top) * ty + turbulence * 0.5f * ImageMath.turbulence(fx + off, fy + off * 0.7f, octaves, false);
					// A triangle wave: f = 2.3 becomes 0.3, and f = -0.4 becomes 1.6 and then 0.4.
					f -= 2 * (float) Math.floor(f / 2);
					v[c] = f > 1 ? 2 - f : f;
				}
				if (useColormap)
					for (int c = 2; c >= 0; c--)
						v[c] = 0.5f + 0.5f * (float) Math.cos(2 * Math.PI * (v[0] - c / 3f));
				int plasma = 0xff000000 | Math.round(v[0] * 255) << 16 | Math.round(v[1] * 255) << 8 | Math.round(v[2] * 255);
				int i = y * w + x;
				out[i] = PixelUtils.combinePixels(plasma, in[i], operation);
			}
		});
		return out;
	}

	/** Seed value 0..1 of channel c at lattice point (ix, iy). */
	private float lattice(int[] in, int w, int h, float cell, int ix, int iy, int c) {
		if (useImageColors)
			return ((pixel(in, w, h, Math.round(ix * cell), Math.round(iy * cell)) >> (16 - 8 * c)) & 0xff) / 255f;
		return ImageMath.random(ix, iy, seed * 3 + c);
	}
}
