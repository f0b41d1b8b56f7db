/*
 * Runs Zhang-Suen thinning on a boolean map m while keeping an untouched copy, black. At the end,
 * only pixels that were black and got removed change to WHITE. A candidate list holds border
 * pixels, with listed marking membership to prevent duplicates. After each sub-pass the removed
 * pixels are cleared together and their still-black neighbours join the list. Rounds repeat until
 * neither sub-pass removes anything.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Arrays;

/**
 * Thins the black areas to lines one pixel wide (Zhang-Suen thinning, repeated until nothing
 * changes); the removed pixels turn white. Only pixels at the border of the black areas are
 * looked at in each pass.
 */
public class SkeletonFilter extends AbstractBinaryFilter {

	private static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	public SkeletonFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		boolean[] m = blackMap(in);
		boolean[] black = m.clone();
		boolean[] listed = new boolean[w * h];
		int[] cand = new int[16];
		int n = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (m[y * w + x] && blackNeighbours(m, w, h, x, y, false) < 8) {
					if (n == cand.length)
						cand = Arrays.copyOf(cand, n * 2);
					cand[n++] = y * w + x;
					listed[y * w + x] = true;
				}
		int[] del = new int[16];
		boolean changed = true;
		for (int round = 1; changed; round++) {
			changed = false;
			for (int pass = 0; pass < 2; pass++) {
				int d = 0;
				for (int k = 0; k < n; k++)
					if (deletable(m, w, h, cand[k], pass)) {
						if (d == del.length)
							del = Arrays.copyOf(del, d * 2);
						del[d++] = cand[k];
					}
				if (d == 0)
					continue;
				changed = true;
				// Removals are applied only after the whole sub-pass has been tested, so every
				// test in a sub-pass sees the same map.
				for (int k = 0; k < d; k++)
					m[del[k]] = false;
				// keep the pixels still black and add the black neighbours of the removed ones
				int[] next = new int[n + 8 * d];
				int nn = 0;
				for (int k = 0; k < n; k++)
					if (m[cand[k]])
						next[nn++] = cand[k];
					else
						listed[cand[k]] = false;
				for (int k = 0; k < d; k++)
					for (int j = 0; j < 8; j++) {
						int x = del[k] % w + DX[j], y = del[k] / w + DY[j];
						int i = y * w + x;
						if (x >= 0 && y >= 0 && x < w && y < h && m[i] && !listed[i]) {
							listed[i] = true;
							next[nn++] = i;
						}
					}
				cand = next;
				n = nn;
			}
			// Progress counts rounds, capped at h.
			event.onProgress(Math.min(h, round));
		}
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++)
			out[i] = black[i] && !m[i] ? WHITE : in[i];
		return out;
	}

	/** Zhang-Suen test of pixel i for the first (pass 0) or second sub-pass. */
	private static boolean deletable(boolean[] m, int w, int h, int i, int pass) {
		int x = i % w, y = i / w;
		boolean[] p = new boolean[8];
		int b = 0;
		for (int j = 0; j < 8; j++) {
			int nx = x + DX[j], ny = y + DY[j];
			p[j] = nx >= 0 && ny >= 0 && nx < w && ny < h && m[ny * w + nx];
			if (p[j])
				b++;
		}
		// b is the number of black neighbours. Requiring 2 to 6 keeps line ends (b = 1) and fully
		// surrounded pixels (b = 7 or 8) from removal.
		if (b < 2 || b > 6)
			return false;
		int a = 0;
		for (int j = 0; j < 8; j++)
			if (!p[j] && p[(j + 1) & 7])
				a++;
		// a counts white-to-black steps going once round the neighbours. Exactly 1 means removing
		// the pixel does not split the black around it.
		if (a != 1)
			return false;
		// p[0] north, p[2] east, p[4] south, p[6] west
		return pass == 0 ? !(p[0] && p[2] && p[4]) && !(p[2] && p[4] && p[6])
			: !(p[0] && p[2] && p[6]) && !(p[0] && p[4] && p[6]);
	}
}
