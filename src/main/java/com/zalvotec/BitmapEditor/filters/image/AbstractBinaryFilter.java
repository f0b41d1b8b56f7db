/*
 * Base for black-and-white morphology filters built on AbstractWholeImageFilter. A subclass builds
 * its result with eachPixel. The source is first turned into a black map through isBlack, and then
 * a Rule decides every output pixel from that map, often by counting black neighbours with
 * blackNeighbours. Rows may run on several threads, and each thread writes only its own row of the
 * output.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.filters.math.BinaryFunction;

/**
 * Base of the binary morphology filters. A pixel counts as black when it is mostly opaque and
 * darker than mid-grey; pixels that turn black become BLACK, those that turn white become WHITE,
 * the others keep their colour.
 */
public abstract class AbstractBinaryFilter extends AbstractWholeImageFilter implements BinaryFunction {

	/**
	 * Opaque black and opaque white, as ARGB.
	 */
	static final int BLACK = 0xff000000, WHITE = 0xffffffff;

	AbstractBinaryFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public boolean isBlack(int rgb) {
		// Alpha is the top byte, shifted unsigned so it reads 0..255. 0x80202020 is black;
		// 0x7f000000 is not, because it is too transparent.
		return rgb >>> 24 >= 128 && ImageMath.brightness(rgb) < 128;
	}

	/**
	 * Built once per image, so a rule can look at neighbours without working out brightness again.
	 */
	boolean[] blackMap(int[] in) {
		boolean[] m = new boolean[in.length];
		for (int i = 0; i < in.length; i++)
			m[i] = isBlack(in[i]);
		return m;
	}

	/** What pixel i at (x, y) becomes, given the black map m. */
	interface Rule {
		int apply(boolean[] m, int x, int y, int i);
	}

	/** The w x h image in with rule applied to every pixel. */
	int[] eachPixel(final int w, final int h, int[] in, final Rule rule) {
		final boolean[] m = blackMap(in);
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++)
				out[y * w + x] = rule.apply(m, x, y, y * w + x);
		});
		return out;
	}

	/** Black pixels among the 8 neighbours of (x, y); those outside the image count as outside. */
	static int blackNeighbours(boolean[] m, int w, int h, int x, int y, boolean outside) {
		int n = 0;
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++) {
				if (dx == 0 && dy == 0)
					continue;
				int nx = x + dx, ny = y + dy;
				// For the corner (0, 0), five neighbours lie outside, so with outside set to true,
				// five of the eight count as black before any pixel is read.
				if (nx < 0 || ny < 0 || nx >= w || ny >= h ? outside : m[ny * w + nx])
					n++;
			}
		return n;
	}
}
