/*
 * A colour lookup-table filter. setDimensions builds one table per channel from transfer, once.
 * filterRGB then maps each pixel with three table reads and keeps its alpha.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Point filter that maps each colour channel through a 256-entry table built once from transfer().
 * Alpha is kept.
 */
public abstract class AbstractTransferFilter extends AbstractPointFilter {

	private int[][] tables;

	AbstractTransferFilter(ProgressEvents event) {
		super(event);
	}

	/** Maps value v (0..1) of channel c (0 red, 1 green, 2 blue) to 0..1. */
	protected abstract float transfer(float v, int c);

	@Override
	public void setDimensions(int width, int height) {
		// The tables are built on the first call only, so transfer must give the same values for
		// the whole life of the filter.
		if (tables == null) {
			int[][] t = new int[3][256];
			// With an identity transfer, 128 maps to 128/255 * 255 + 0.5 and is stored as 128;
			// results outside 0..1 clamp to 0 or 255.
			for (int c = 0; c < 3; c++)
				for (int i = 0; i < 256; i++)
					t[c][i] = ImageMath.clamp((int) (transfer(i / 255f, c) * 255 + 0.5f), 0, 255);
			// filterRGB needs setDimensions to have run first, or tables is null.
			tables = t;
		}
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		return (rgb & 0xff000000) | (tables[0][(rgb >> 16) & 0xff] << 16) | (tables[1][(rgb >> 8) & 0xff] << 8) | tables[2][rgb & 0xff];
	}
}
