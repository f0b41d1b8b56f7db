/*
 * Builds a grey noise value per pixel and merges it with the pixel through
 * PixelUtils.combinePixels. filterRGB maps the pixel to rotated, stretched noise coordinates
 * divided by zoom, then sums octaves of basis, each at lacunarity times the previous frequency and
 * half its weight. It turns the sum into a grey level. setDimensions sets zoom, which otherwise
 * stays 1.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Fractal noise combined with the image by a PixelUtils operation. basisType picks the noise of
 * each octave: 0 gradient, 1 ridged, 2 billowy, 3 value, 4 cellular. scale is the feature size in
 * pixels, stretched by stretch along the direction turned by angle (radians); each of the octaves
 * (fractional allowed) has lacunarity times the frequency and half the weight of the one before.
 * The grey is 0.5 x bias plus 0.5 x amount x noise.
 */
public class FBMFilter extends AbstractPointFilter {

	private final int basisType, operation;
	private final float amount, scale, stretch, octaves, lacunarity, bias, cos, sin;
	private float zoom = 1;

	public FBMFilter(int basisType, float amount, int operation, float scale, float stretch, float angle, float octaves, float lacunarity,
		float bias, ProgressEvents event) {
		super(event);
		this.basisType = basisType;
		this.amount = amount;
		this.operation = operation;
		// Scale and stretch are floored at 0.01 because they divide the coordinates.
		this.scale = Math.max(scale, 0.01f);
		this.stretch = Math.max(stretch, 0.01f);
		this.octaves = octaves;
		this.lacunarity = lacunarity;
		this.bias = bias;
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float ux = x / zoom, uy = y / zoom;
		// Rotates by angle; the turned y axis is also divided by stretch, so stretch 2 makes
		// features twice as large along it.
		float nx = (ux * cos + uy * sin) / scale, ny = (uy * cos - ux * sin) / (scale * stretch);
		float v = 0, weight = 1, f = 1;
		// A fractional octave count weighs its last octave by the remainder: octaves 2.5 gives
		// weights 1, 0.5 and 0.5 x 0.25 = 0.125.
		for (float o = octaves; o > 0; o--, f *= lacunarity, weight /= 2)
			v += Math.min(1, o) * weight * basis(nx * f, ny * f);
		// bias 1, amount 1 and v = 0 give 0.5, which becomes grey 127.
		int g = (int) (ImageMath.clamp(0.5f * bias + 0.5f * amount * v, 0, 1) * 255);
		return PixelUtils.combinePixels(0xff000000 | (g * 0x010101), rgb, operation);
	}

	private float basis(float x, float y) {
		switch (basisType) {
		case 1:
			// Folds the noise at zero, so ridges of value 1 lie where noise2 crosses zero.
			return 1 - 2 * Math.abs(ImageMath.noise2(x, y));
		case 2:
			return 2 * Math.abs(ImageMath.noise2(x, y)) - 1;
		// Value noise: random values at the four integer corners, blended with the weight 3f^2 -
		// 2f^3 and mapped by 2v - 1.
		case 3: {
			int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
			float fx = x - ix, fy = y - iy;
			fx = fx * fx * (3 - 2 * fx);
			fy = fy * fy * (3 - 2 * fy);
			float top = ImageMath.lerp(fx, ImageMath.random(ix, iy, 3), ImageMath.random(ix + 1, iy, 3));
			float bottom = ImageMath.lerp(fx, ImageMath.random(ix, iy + 1, 3), ImageMath.random(ix + 1, iy + 1, 3));
			return 2 * ImageMath.lerp(fy, top, bottom) - 1;
		}
		case 4: {
			int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
			// Cellular: keeps the smallest squared distance to the jittered points of the 3 x 3
			// cells around, taking the square root once at the end.
			float best = 2;
			for (int cy = iy - 1; cy <= iy + 1; cy++)
				for (int cx = ix - 1; cx <= ix + 1; cx++) {
					float dx = cx + ImageMath.random(cx, cy, 4) - x, dy = cy + ImageMath.random(cx, cy, 5) - y;
					best = Math.min(best, dx * dx + dy * dy);
				}
			return 2 * (float) Math.sqrt(best) - 1;
		}
		default:
			return ImageMath.noise2(x, y);
		}
	}
}
