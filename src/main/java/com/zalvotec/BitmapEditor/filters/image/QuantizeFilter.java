/*
 * filterPixels builds the palette by median cut and a fresh lookup cache, then hands the pixels to
 * the diffusion base, which calls nearest for the colours it writes. palette and nearestCache are
 * per-run state and must be set before super.filterPixels runs.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Reduces the image to a palette of numColors colours (fewer than 2 count as 2) found by median
 * cut, optionally with error-diffusion dithering.
 */
public class QuantizeFilter extends DiffusionFilter {

	private final int numColors;
	private int[] palette;
	private int[] nearestCache;

	public QuantizeFilter(int numColors, boolean dither, boolean serpentine, ProgressEvents event) {
		super(serpentine, true, 2, event);
		this.numColors = Math.max(2, Math.min(256, numColors));
		this.dither = dither;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		palette = medianCut(in);
		// There is one slot per 5-bit colour. Each slot holds the palette index plus one, so 0
		// means not yet computed.
		nearestCache = new int[32768];
		return super.filterPixels(w, h, in);
	}

	@Override
	protected int nearest(int r, int g, int b) {
		// Example: (255, 128, 0) gives key (31 << 10) | (16 << 5) = 32256.
		int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
		if (nearestCache[key] == 0) {
			// the centre of the 5-bit cell stands for every colour in it
			int cr = (r & ~7) | 4, cg = (g & ~7) | 4, cb = (b & ~7) | 4;
			int best = 0, bestD = Integer.MAX_VALUE;
			for (int i = 0; i < palette.length; i++) {
				int p = palette[i];
				int dr = ((p >> 16) & 0xff) - cr, dg = ((p >> 8) & 0xff) - cg, db = (p & 0xff) - cb;
				int d = dr * dr + dg * dg + db * db;
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
			nearestCache[key] = best + 1;
		}
		return palette[nearestCache[key] - 1];
	}

	/** Splits the colour box with the widest channel range at its median until there are numColors boxes; the palette holds their averages. */
	private int[] medianCut(int[] in) {
		// Samples about 65536 pixels at most; for example, 1000x1000 gives step 15 and 66667
		// samples.
		int step = Math.max(1, in.length / 65536);
		int[] s = new int[(in.length + step - 1) / step];
		for (int i = 0; i < s.length; i++)
			s[i] = in[i * step] & 0xffffff;
		int[] start = new int[numColors + 1];
		// start[b] .. start[b + 1] bounds box b in s.
		start[1] = s.length;
		int boxes = 1;
		while (boxes < numColors) {
			int bestBox = -1, bestCh = 0, bestRange = 0;
			for (int b = 0; b < boxes; b++)
				for (int ch = 0; ch < 3; ch++) {
					int min = 255, max = 0;
					for (int i = start[b]; i < start[b + 1]; i++) {
						int c = (s[i] >> (16 - 8 * ch)) & 0xff;
						min = Math.min(min, c);
						max = Math.max(max, c);
					}
					if (max - min > bestRange) {
						bestRange = max - min;
						bestBox = b;
						bestCh = ch;
					}
				}
			// When no box spans more than one value in any channel, the palette ends up with fewer
			// colours than asked.
			if (bestBox < 0)
				break;
			int from = start[bestBox], to = start[bestBox + 1];
			// The rearranged values sort by the chosen channel first, and are restored afterwards.
			for (int i = from; i < to; i++)
				s[i] = channelFirst(s[i], bestCh);
			Arrays.sort(s, from, to);
			for (int i = from; i < to; i++)
				s[i] = channelBack(s[i], bestCh);
			// Moves the later bounds up one place so the midpoint can split bestBox in two.
			System.arraycopy(start, bestBox + 1, start, bestBox + 2, boxes - bestBox);
			start[bestBox + 1] = (from + to) / 2;
			boxes++;
		}
		int[] pal = new int[boxes];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0;
			int n = start[b + 1] - start[b];
			for (int i = start[b]; i < start[b + 1]; i++) {
				r += (s[i] >> 16) & 0xff;
				g += (s[i] >> 8) & 0xff;
				bl += s[i] & 0xff;
			}
			// n is never zero: a box is split only when its range is above zero, so it holds at
			// least two samples, and the midpoint gives each half at least one.
			pal[b] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
		}
		return pal;
	}

	/** rgb rearranged so that channel ch (0 red, 1 green, 2 blue) is the most significant. */
	private static int channelFirst(int rgb, int ch) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		return ch == 0 ? rgb : ch == 1 ? (g << 16) | (r << 8) | b : (b << 16) | (r << 8) | g;
	}

	private static int channelBack(int k, int ch) {
		int a = (k >> 16) & 0xff, m = (k >> 8) & 0xff, l = k & 0xff;
		return ch == 0 ? k : ch == 1 ? (m << 16) | (a << 8) | l : (m << 16) | (l << 8) | a;
	}
}
