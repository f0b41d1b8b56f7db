/*
 * Base for filters that need every pixel at once. filter reads the source, reports progress by
 * rows around filterPixels, and writes a result of the same size. Subclasses often use eachRow,
 * which spreads rows over a CoreExecutor. They can also use static helpers for clamped reads,
 * Sobel slopes, 3x3 channel functions, shading, curves, box blur and a distance map. The helpers
 * hold no state and work only on the arrays they are given.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.CoreExecutor;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

/**
 * Base of the filters that need the whole image at once: filterPixels gets every source pixel,
 * row after row, and returns the pixels of the same-sized result. Progress counts rows.
 */
public abstract class AbstractWholeImageFilter extends AbstractBufferedImageOp {

	AbstractWholeImageFilter(ProgressEvents event) {
		super(event);
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] in = getRGB(src, 0, 0, w, h, null);
		// The total is h, so progress counts rows.
		event.onStartProgress("Applying effect", h);
		int[] out = filterPixels(w, h, in);
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, w, h, false);
		setRGB(dst, 0, 0, w, h, out);
		return dst;
	}

	protected abstract int[] filterPixels(int w, int h, int[] in);

	/** Runs row.accept(y) for every row, on several threads for large images. */
	protected void eachRow(int w, int h, final IntConsumer row) {
		// Below 100000 pixels (300 x 300 = 90000, for example), the executor is asked to stay on
		// one thread.
		final CoreExecutor executor = new CoreExecutor(event).setPreferSingleThreaded(w * h < 100000);
		for (int y = 0; y < h; y++) {
			final int yf = y;
			// Each row is one task; the tasks are only queued here and run when executeAllTasks is
			// called.
			executor.submit(() -> {
				// Progress is reported as each row starts, using the executor's own count.
				event.onProgress(executor.getProgress());
				row.accept(yf);
			});
		}
		executor.executeAllTasks();
	}

	/** v at (x, y), the nearest edge value when outside. */
	static float at(float[] v, int w, int h, int x, int y) {
		return v[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
	}

	/** Sobel slope of v per pixel along x. */
	static float slopeX(float[] v, int w, int h, int x, int y) {
		// Weights of 1, 2 and 1 on each side add up to 4 across a gap of two pixels, hence the
		// division by 8. For v = x the sides give 4(x+1) and 4(x-1), a slope of 1.
		return (at(v, w, h, x + 1, y - 1) + 2 * at(v, w, h, x + 1, y) + at(v, w, h, x + 1, y + 1)
			- at(v, w, h, x - 1, y - 1) - 2 * at(v, w, h, x - 1, y) - at(v, w, h, x - 1, y + 1)) / 8;
	}

	/** Sobel slope of v per pixel along y (downwards). */
	static float slopeY(float[] v, int w, int h, int x, int y) {
		return (at(v, w, h, x - 1, y + 1) + 2 * at(v, w, h, x, y + 1) + at(v, w, h, x + 1, y + 1)
			- at(v, w, h, x - 1, y - 1) - 2 * at(v, w, h, x, y - 1) - at(v, w, h, x + 1, y - 1)) / 8;
	}

	/**
	 * Sets each colour channel of each pixel to f of that channel's values in its 3x3 neighbourhood
	 * (row after row, v[4] the pixel's own; edge pixels repeated); alpha is kept.
	 */
	int[] eachChannel3x3(final int w, final int h, final int[] in, final ToIntFunction<int[]> f) {
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			// Buffers are made per row, so rows on different threads share none.
			int[] nb = new int[9];
			int[] v = new int[9];
			for (int x = 0; x < w; x++) {
				// k % 3 - 1 and k / 3 - 1 step through the offsets -1..1 row by row; k = 4 is the
				// pixel itself.
				for (int k = 0; k < 9; k++)
					nb[k] = pixel(in, w, h, x + k % 3 - 1, y + k / 3 - 1);
				int rgb = nb[4] & 0xff000000;
				// s = 0, 8 and 16 take blue, green and red in turn. f must return 0..255, or its
				// bits spill into the next channel.
				for (int s = 0; s < 24; s += 8) {
					for (int k = 0; k < 9; k++)
						v[k] = (nb[k] >> s) & 0xff;
					rgb |= f.applyAsInt(v) << s;
				}
				out[y * w + x] = rgb;
			}
		});
		return out;
	}

	/** Pixel at (x, y), the nearest edge pixel when outside. */
	static int pixel(int[] p, int w, int h, int x, int y) {
		return p[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
	}

	/** p with its colour channels times v (clamped), alpha kept. */
	static int shade(int p, float v) {
		// Only the top is clamped, so v must not be negative; a channel of 200 times 1.5 gives
		// 255.
		int r = Math.min(255, Math.round(((p >> 16) & 0xff) * v));
		int g = Math.min(255, Math.round(((p >> 8) & 0xff) * v));
		int b = Math.min(255, Math.round((p & 0xff) * v));
		return (p & 0xff000000) | (r << 16) | (g << 8) | b;
	}

	/** Grey of level v (0..1) with the alpha of p. */
	static int grey(int p, float v) {
		// Multiplying by 0x010101 copies the level into red, green and blue: v = 0.5 gives 128, so
		// 0x808080 with p's alpha.
		return (p & 0xff000000) | Math.max(0, Math.min(255, Math.round(255 * v))) * 0x010101;
	}

	/** 0 Linear, 1 Circle up (rises fast), 2 Circle down (rises slowly), 3 Smooth; t in 0..1. */
	static float curve(int type, float t) {
		switch (type) {
		// At t = 0.5, Circle up gives about 0.866 and Circle down about 0.134.
		case 1: return (float) Math.sqrt(1 - (1 - t) * (1 - t));
		case 2: return 1 - (float) Math.sqrt(1 - t * t);
		case 3: return ImageMath.smoothStep(0, 1, t);
		default: return t;
		}
	}

	/** Box blur of v in place, horizontally then vertically; a fractional radius weights the outer pixels by its fraction. */
	static void blur(float[] v, int w, int h, float radius) {
		if (radius <= 0)
			return;
		// The first pass runs along rows (step 1, each line w apart); the second swaps the steps
		// to run down columns.
		blur1(v, w, h, 1, w, radius);
		blur1(v, h, w, w, 1, radius);
	}

	private static void blur1(float[] v, int len, int lines, int step, int lineStep, float radius) {
		int r = (int) radius;
		float frac = radius - r;
		// Each line is copied before it is rewritten, so the sums read unblurred values.
		float[] line = new float[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++)
				line[i] = v[base + i * step];
			// Window samples beyond the ends repeat the end value.
			for (int i = 0; i < len; i++) {
				float sum = 0;
				for (int k = -r; k <= r; k++)
					sum += line[Math.max(0, Math.min(len - 1, i + k))];
				if (frac > 0)
					sum += frac * (line[Math.max(0, i - r - 1)] + line[Math.min(len - 1, i + r + 1)]);
				// The divisor is the total weight: radius 1.5 gives r = 1 and frac = 0.5, so 2 + 1
				// + 1 = 4.
				v[base + i * step] = sum / (2 * r + 1 + 2 * frac);
			}
		}
	}

	/** Distance in pixels from each inside pixel to the nearest outside one (outside the image counts as outside); 0 outside. */
	static float[] distanceToEdge(boolean[] inside, int w, int h) {
		// A two-pass chamfer distance with steps of 1 and √2. The forward pass uses the left,
		// upper and two upper diagonal neighbours, and the backward pass uses their mirror images.
		// Each inside pixel ends with an approximate shortest distance to an outside pixel.
		final float diag = 1.4142135f;
		float[] d = new float[w * h];
		for (int i = 0; i < d.length; i++)
			d[i] = inside[i] ? Float.MAX_VALUE : 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if (d[i] == 0)
					continue;
				float m = Math.min(dist(d, w, h, x - 1, y) + 1, dist(d, w, h, x, y - 1) + 1);
				m = Math.min(m, Math.min(dist(d, w, h, x - 1, y - 1), dist(d, w, h, x + 1, y - 1)) + diag);
				d[i] = Math.min(d[i], m);
			}
		for (int y = h - 1; y >= 0; y--)
			for (int x = w - 1; x >= 0; x--) {
				int i = y * w + x;
				if (d[i] == 0)
					continue;
				float m = Math.min(dist(d, w, h, x + 1, y) + 1, dist(d, w, h, x, y + 1) + 1);
				m = Math.min(m, Math.min(dist(d, w, h, x + 1, y + 1), dist(d, w, h, x - 1, y + 1)) + diag);
				d[i] = Math.min(d[i], m);
			}
		return d;
	}

	private static float dist(float[] d, int w, int h, int x, int y) {
		// Points off the image read 0, so pixels on the border are at most 1 from the outside.
		return x < 0 || y < 0 || x >= w || y >= h ? 0 : d[y * w + x];
	}
}
