/*
 * Stateless helpers for the filters: clamping and interpolation, channel packing, alpha
 * premultiplication, a luminance estimate and a seeded integer hash. The hash drives both the
 * repeatable per-pixel random values and the gradient choice in noise2. turbulence sums noise2 at
 * doubling frequencies.
 */
package com.zalvotec.BitmapEditor.filters.image;

/**
 * Math helpers shared by the filters.
 */
public final class ImageMath {

	public static float clamp(float x, float a, float b) {
		return x < a ? a : x > b ? b : x;
	}

	/**
	 * Divides the colour channels of p[offset..offset+length) by their alpha, in place.
	 * Fully transparent and fully opaque pixels are left as they are.
	 */
	public static void unpremultiply(int[] p, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			int rgb = p[i];
			int a = rgb >>> 24;
			// Alpha 0 is skipped to avoid dividing by zero, and alpha 255 would only multiply by
			// 1. For example, alpha 128 with red 64 gives f ≈ 1.99, so red becomes 128; results
			// are capped at 255.
			if (a != 0 && a != 255) {
				float f = 255f / a;
				int r = Math.min(255, (int) (((rgb >> 16) & 0xff) * f + 0.5f));
				int g = Math.min(255, (int) (((rgb >> 8) & 0xff) * f + 0.5f));
				int b = Math.min(255, (int) ((rgb & 0xff) * f + 0.5f));
				p[i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
	}

	public static int clamp(int x, int a, int b) {
		return x < a ? a : x > b ? b : x;
	}

	public static float lerp(float t, float a, float b) {
		return a + t * (b - a);
	}

	/** 0 below a, 1 above b, a smooth S-curve between. */
	public static float smoothStep(float a, float b, float x) {
		if (x <= a) return 0;
		if (x >= b) return 1;
		// The two early returns also cover a == b, so the division never sees a zero width.
		// Example: a = 0, b = 10, x = 5 rescales x to 0.5 and returns 0.25 * 2 = 0.5.
		x = (x - a) / (b - a);
		return x * x * (3 - 2 * x);
	}

	/** Mixes two ARGB colours channel by channel: t = 0 gives c1, t = 1 gives c2. */
	public static int mixColors(float t, int c1, int c2) {
		// The int casts truncate, so t = 0.5 between 0 and 255 gives 127, not 128.
		int a = (int) lerp(t, c1 >>> 24, c2 >>> 24);
		int r = (int) lerp(t, (c1 >> 16) & 0xff, (c2 >> 16) & 0xff);
		int g = (int) lerp(t, (c1 >> 8) & 0xff, (c2 >> 8) & 0xff);
		int b = (int) lerp(t, c1 & 0xff, c2 & 0xff);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** Luminance 0..255 of an RGB value (NTSC weights). */
	public static int brightness(int rgb) {
		// The weights add up to 256, so white gives 255 * 256 >> 8 = 255 and the result stays
		// within 0..255.
		return (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
	}

	/** Multiplies the colour channels of p[offset..offset+length) by their alpha, in place. */
	public static void premultiply(int[] p, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			int rgb = p[i];
			int a = rgb >>> 24;
			// Alpha 255 is skipped because multiplying by 255/255 changes nothing; integer
			// division truncates, so 200 at alpha 128 becomes 100.
			if (a != 255)
				p[i] = (a << 24) | ((((rgb >> 16) & 0xff) * a / 255) << 16) | ((((rgb >> 8) & 0xff) * a / 255) << 8) | ((rgb & 0xff) * a / 255);
		}
	}

	/** A repeatable pseudo-random value in [0,1) for the integer point (x, y) and a seed. */
	public static float random(int x, int y, int seed) {
		// The top 24 bits of the hash divided by 2^24 give a value in [0,1) with 24-bit steps; the
		// same x, y and seed always give the same value.
		return (hash(x, y, seed) >>> 8) / 16777216f;
	}

	private static int hash(int x, int y, int seed) {
		int h = x * 0x165667b1 + y * 0x27d4eb2d + seed * 0x61c88647;
		h = (h ^ (h >>> 15)) * 0x2c1b3c6d;
		h = (h ^ (h >>> 12)) * 0x297a2d39;
		return h ^ (h >>> 15);
	}

	/** Smooth gradient noise in about -1..1 over a unit lattice. */
	public static float noise2(float x, float y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		float fx = x - x0, fy = y - y0;
		// The quintic fade 6t^5 - 15t^4 + 10t^3 has zero first and second derivatives at 0 and 1,
		// so neighbouring cells join without visible creases.
		float u = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
		float v = fy * fy * fy * (fy * (fy * 6 - 15) + 10);
		float n0 = lerp(u, grad(x0, y0, fx, fy), grad(x0 + 1, y0, fx - 1, fy));
		float n1 = lerp(u, grad(x0, y0 + 1, fx, fy - 1), grad(x0 + 1, y0 + 1, fx - 1, fy - 1));
		return lerp(v, n0, n1);
	}

	private static float grad(int ix, int iy, float dx, float dy) {
		// The low three bits of the lattice hash pick one of eight gradient directions; the result
		// is that gradient's dot product with the offset from the corner, so it is 0 exactly on
		// lattice points.
		switch (hash(ix, iy, 0) & 7) {
		case 0: return dx + dy;
		case 1: return dy - dx;
		case 2: return dx - dy;
		case 3: return -dx - dy;
		case 4: return dx;
		case 5: return -dx;
		case 6: return dy;
		default: return -dy;
		}
	}

	/**
	 * Octaves of noise2 (their absolute values when abs), each at twice the frequency and half the
	 * weight of the one before; a fractional count weights the last octave.
	 */
	public static float turbulence(float x, float y, float octaves, boolean abs) {
		float t = 0;
		// Example: octaves 2.5 adds noise at f = 1 with weight 1, at f = 2 with weight 1/2 and at
		// f = 4 with weight 0.5/4, then stops when octaves falls to -0.5. Octaves of 0 or less
		// return 0.
		for (float f = 1; octaves > 0; octaves--, f *= 2) {
			float n = noise2(x * f, y * f);
			t += (abs ? Math.abs(n) : n) * Math.min(1, octaves) / f;
		}
		return t;
	}
}
