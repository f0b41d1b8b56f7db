/*
 * Resizes an image to a fixed width and height in two one-dimensional passes. filter reads the
 * source pixels, runs scale along one axis, runs it again on that result along the other axis, and
 * writes the outcome into a destination sized width x height. For each output position, scale
 * builds a weight table from cubic and applies it to every line, summing colours weighted by
 * alpha. Progress is counted as two steps, and scale reports each one as its pass finishes.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Scales the image to width x height with a bicubic (Catmull-Rom) kernel, one axis after the
 * other. When shrinking, the kernel widens by the shrink factor so every source pixel counts.
 * Colours are weighted by alpha.
 */
public class BicubicScaleFilter extends AbstractBufferedImageOp {

	private final int width, height;

	public BicubicScaleFilter(int width, int height, ProgressEvents event) {
		super(event);
		this.width = width;
		this.height = height;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		// The two products are the pixel counts of the two possible intermediates, width x h and w
		// x height, taken as long so large sizes cannot overflow int; e.g. 1000x500 to 100x400
		// compares 50000 with 400000, so the horizontal pass runs first.
		event.onStartProgress("Scaling", 2);
		// the smaller intermediate image first
		if ((long) width * h <= (long) w * height)
			p = scale(scale(p, w, h, width, true), width, h, height, false);
		else
			p = scale(scale(p, w, h, height, false), w, height, width, true);
		event.onEndProgress("Scaling");
		// The destination is sized to the target width and height, not to the source.
		dst = _initDst(dst, width, height, false);
		setRGB(dst, 0, 0, width, height, p);
		return dst;
	}

	/** Scales the w x h pixels p along x (horizontal) or y to length n. */
	private int[] scale(int[] p, int w, int h, int n, boolean horizontal) {
		int len = horizontal ? w : h, lines = horizontal ? h : w;
		int step = horizontal ? 1 : w, lineStep = horizontal ? w : 1;
		int outStep = horizontal ? 1 : w, outLineStep = horizontal ? n : 1;
		int[] out = new int[n * lines];
		// ratio is source pixels per output pixel; when shrinking, the kernel's reach of 2 grows
		// with it, e.g. 300 to 100 gives ratio 3 and a support of 6 source pixels.
		float ratio = (float) len / n, support = 2 * Math.max(1, ratio);
		for (int j = 0; j < n; j++) {
			// Maps the output pixel's centre back into source coordinates, e.g. ratio 3 and j = 0
			// give centre 1.0, the middle of source pixels 0..2.
			float centre = (j + 0.5f) * ratio - 0.5f;
			int first = (int) Math.ceil(centre - support), last = (int) Math.floor(centre + support);
			float[] wt = new float[last - first + 1];
			float sum = 0;
			// Each weight is stored and added to sum; dividing by sum later makes the applied
			// weights add to exactly 1.
			for (int i = first; i <= last; i++)
				sum += wt[i - first] = cubic((i - centre) / Math.max(1, ratio));
			for (int l = 0; l < lines; l++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int i = first; i <= last; i++) {
					// Indices before 0 or past len - 1 are clamped, so the edge pixels repeat.
					int c = p[l * lineStep + Math.max(0, Math.min(len - 1, i)) * step];
					// aw carries alpha times the normalised weight, so r / a, g / a and b / a
					// below are alpha-weighted means.
					float aw = (c >>> 24) * wt[i - first] / sum;
					a += aw;
					r += ((c >> 16) & 0xff) * aw;
					g += ((c >> 8) & 0xff) * aw;
					b += (c & 0xff) * aw;
				}
				// The cubic kernel has negative lobes, so accumulated alpha can be small or
				// negative; anything below half a unit becomes fully transparent 0.
				out[l * outLineStep + j * outStep] = a < 0.5f ? 0 : AbstractConvolveFilter.pack(a, r / a, g / a, b / a);
			}
		}
		event.onProgress(horizontal ? 1 : 2);
		return out;
	}

	/**
	 * Catmull-Rom kernel: 1 at t = 0, 0 at t = 1 and 2, 0 beyond 2; e.g. t = 0.5 gives (0.75 -
	 * 2.5) * 0.25 + 1 = 0.5625.
	 */
	private static float cubic(float t) {
		t = Math.abs(t);
		return t < 1 ? (1.5f * t - 2.5f) * t * t + 1 : t < 2 ? ((-0.5f * t + 2.5f) * t - 4) * t + 2 : 0;
	}
}
