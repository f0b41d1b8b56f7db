/*
 * Treats brightness as a height field, takes its slopes to build a surface normal per pixel and
 * lights that normal with the unit light vector built in the constructor. The clamped dot product
 * then drives shade or grey for each pixel, row by row through eachRow.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Relief lit from a light at azimuth degrees (counter-clockwise from the right) and elevation
 * degrees above the image plane; the brightness is the height, scaled by bumpHeight. With emboss
 * the image colours are shaded, without it the relief is grey.
 */
public class EmbossFilter extends AbstractWholeImageFilter {

	private final float lx, ly, lz;
	private final float bumpHeight;
	private final boolean emboss;

	public EmbossFilter(float azimuth, float elevation, float bumpHeight, boolean emboss, ProgressEvents event) {
		super(event);
		double az = Math.toRadians(azimuth), el = Math.toRadians(elevation);
		// image y grows downwards
		lx = (float) (Math.cos(az) * Math.cos(el));
		// Negating the sine points a positive azimuth toward smaller y: azimuth 90 gives lx = 0
		// and ly = -cos(el).
		ly = (float) (-Math.sin(az) * Math.cos(el));
		lz = (float) Math.sin(el);
		this.bumpHeight = bumpHeight;
		this.emboss = emboss;
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		// Heights are computed for the whole image before any row runs, since each pixel's slopes
		// read its neighbours.
		final float[] b = new float[w * h];
		for (int i = 0; i < b.length; i++)
			b[i] = ImageMath.brightness(in[i]) / 255f;
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++) {
				float nx = -slopeX(b, w, h, x, y) * bumpHeight, ny = -slopeY(b, w, h, x, y) * bumpHeight;
				// The normal (nx, ny, 1) is divided by its length; a flat area gives nx = ny = 0
				// and light = lz, the sine of the elevation.
				float light = Math.max(0, (nx * lx + ny * ly + lz) / (float) Math.sqrt(nx * nx + ny * ny + 1));
				int p = in[y * w + x];
				out[y * w + x] = emboss ? shade(p, light) : grey(p, light);
			}
		});
		return out;
	}
}
