/*
 * Blurs pixels in place with a moving-average box along every row and then every column, repeated
 * iterations times. filter scales the radii by the original zoom and passes the array to blur,
 * which other filters call directly. blur allocates one running-sum buffer sized for the longest
 * line and reuses it for every blurLine call. blurLine fills prefix sums for one row or column and
 * reads each output as the difference of two sums, so the cost per pixel does not depend on the
 * radius.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Box blur: each pixel becomes the mean of hRadius pixels each side, then of vRadius pixels above
 * and below (radii in pixels; a fraction weights the outermost pixels by it), the whole repeated
 * iterations times. With premultiplyAlpha the colours are weighted by their alpha, so transparent
 * pixels do not darken their neighbours.
 */
public class BoxBlurFilter extends AbstractPartialBufferedImageOp {

	private final float hRadius, vRadius;
	private final int iterations;
	private final boolean premultiplyAlpha;

	public BoxBlurFilter(float hRadius, float vRadius, int iterations, boolean premultiplyAlpha, ProgressEvents event) {
		super(event);
		this.hRadius = hRadius;
		this.vRadius = vRadius;
		this.iterations = iterations;
		this.premultiplyAlpha = premultiplyAlpha;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		blur(p, w, h, hRadius * getOrigZoom(), vRadius * getOrigZoom(), iterations, premultiplyAlpha);
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}

	/** Blurs the w x h pixels p in place, as the class comment says. */
	static void blur(int[] p, int w, int h, float hRadius, float vRadius, int iterations, boolean premultiply) {
		// Four floats per position, enough for the longest line plus m = radius + 1 padding each
		// side plus one leading entry; entries 0..3 are never written and stay zero as the sum
		// before the first position.
		float[] sums = new float[4 * (Math.max(w, h) + 2 * (int) Math.max(hRadius, vRadius) + 3)];
		// One progress step per row and per column in each iteration; n keeps counting across
		// iterations.
		event.onStartProgress("Blurring", iterations * (h + w));
		for (int i = 0, n = 0; i < iterations; i++) {
			for (int y = 0; y < h; y++, n++) {
				event.onProgress(n);
				// A zero radius skips that pass but still reports its progress.
				if (hRadius > 0) blurLine(p, y * w, 1, w, hRadius, premultiply, sums);
			}
			for (int x = 0; x < w; x++, n++) {
				event.onProgress(n);
				if (vRadius > 0) blurLine(p, x, w, h, vRadius, premultiply, sums);
			}
		}
		event.onEndProgress("Blurring");
	}

	/** Blurs the n pixels p[off], p[off + step], ... through running sums; the edge pixels repeat. */
	private static void blurLine(int[] p, int off, int step, int n, float radius, boolean premultiply, float[] s) {
		// m is one more than the whole radius so the prefix sums also cover the outer pixel that
		// takes the fractional weight.
		int ri = (int) radius, m = ri + 1;
		float frac = radius - ri;
		// s[4 * (i + m + 1) + c] is the sum of channel c (a, r, g, b) from position -m to i
		for (int i = -m, j = 4; i < n + m; i++, j += 4) {
			// Positions outside 0..n - 1 are clamped to the nearest edge pixel.
			int c = p[off + step * Math.max(0, Math.min(n - 1, i))];
			// With premultiply, each colour is scaled by alpha / 255 before summing; alpha itself
			// is always summed unscaled.
			float a = c >>> 24, k = premultiply ? a / 255 : 1;
			s[j] = s[j - 4] + a;
			s[j + 1] = s[j - 3] + ((c >> 16) & 0xff) * k;
			s[j + 2] = s[j - 2] + ((c >> 8) & 0xff) * k;
			s[j + 3] = s[j - 1] + (c & 0xff) * k;
		}
		// The window weighs 2 * radius + 1 pixels in total, e.g. radius 1.5 gives 3 whole pixels
		// plus two halves, 4, so norm is 0.25.
		float norm = 1 / (2 * radius + 1);
		float[] v = new float[4];
		for (int i = 0; i < n; i++) {
			// s[out] - s[in] is the sum over positions i - ri to i + ri, the 2 * ri + 1 whole
			// pixels of the window.
			int in = 4 * (i - ri + m), out = 4 * (i + ri + m + 1);
			for (int c = 0; c < 4; c++) {
				float full = s[out + c] - s[in + c];
				// Widening by one position each side and subtracting full leaves the two outer
				// pixels, which are added scaled by frac.
				v[c] = (full + frac * (s[out + 4 + c] - s[in - 4 + c] - full)) * norm;
			}
			// Undoes the premultiplication by dividing the colours by mean alpha / 255; zero mean
			// alpha gives zero colours.
			float k = premultiply ? (v[0] > 0 ? 255 / v[0] : 0) : 1;
			p[off + step * i] = AbstractConvolveFilter.pack(v[0], v[1] * k, v[2] * k, v[3] * k);
		}
	}
}
