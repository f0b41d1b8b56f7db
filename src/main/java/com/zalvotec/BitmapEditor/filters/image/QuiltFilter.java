/*
 * The whole orbit is run first into a visit count per pixel. The busiest pixel is then found, and
 * each count becomes a grey on a log scale that is combined with the input. Progress is reported
 * in h steps.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Random;

/**
 * A symmetric chaotic map of the unit square wrapped round (a torus), stretched over the image:
 * x' = x + a sin 2pi y + b sin 2pi x cos 2pi y + c sin 4pi x + d sin 6pi y cos 4pi x + k y, and
 * y' the same with x and y swapped, both modulo 1. The orbit is followed for iterations steps
 * (from a new random point every 1000); the log of the visits of each pixel, as grey, is laid over
 * the image by the PixelUtils mode operation.
 */
public class QuiltFilter extends AbstractWholeImageFilter {

	private final int iterations;
	private final float a, b, c, d;
	private final int k;
	private final int operation;

	public QuiltFilter(int iterations, float a, float b, float c, float d, int k, int operation, ProgressEvents event) {
		super(event);
		this.iterations = iterations;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.k = k;
		this.operation = operation;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] visits = new int[w * h];
		// The fixed seed makes the same settings give the same picture on every run.
		Random random = new Random(1);
		double x = 0, y = 0;
		// Example: 1,000,000 iterations on 500 rows report progress every 2000 iterations.
		int chunk = Math.max(1, iterations / h);
		for (int i = 0; i < iterations; i++) {
			if (i % 1000 == 0) {
				x = random.nextDouble();
				y = random.nextDouble();
			}
			if (i % chunk == 0)
				event.onProgress(Math.min(h, i / chunk));
			double px = 2 * Math.PI * x, py = 2 * Math.PI * y;
			double nx = x + a * Math.sin(py) + b * Math.sin(px) * Math.cos(py) + c * Math.sin(2 * px) + d * Math.sin(3 * py) * Math.cos(2 * px) + k * y;
			double ny = y + a * Math.sin(px) + b * Math.sin(py) * Math.cos(px) + c * Math.sin(2 * py) + d * Math.sin(3 * px) * Math.cos(2 * py) + k * x;
			x = nx - Math.floor(nx);
			y = ny - Math.floor(ny);
			// The min guards against x or y reaching 1 through rounding.
			visits[Math.min(h - 1, (int) (y * h)) * w + Math.min(w - 1, (int) (x * w))]++;
		}
		int max = 1;
		for (int v : visits)
			max = Math.max(max, v);
		// max starts at 1, so the scale never divides by log 1 = 0; the busiest pixel gets 255 and
		// unvisited ones get 0.
		double scale = 1 / Math.log(1 + max);
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			int g = (int) Math.round(255 * Math.log(1 + visits[i]) * scale);
			out[i] = PixelUtils.combinePixels(0xff000000 | g * 0x010101, in[i], operation);
		}
		return out;
	}
}
