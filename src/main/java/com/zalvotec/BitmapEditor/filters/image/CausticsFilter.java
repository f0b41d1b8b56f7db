/*
 * Renders caustic light over a flat background by scattering rays forward. For every pixel,
 * samples jittered rays are bent by the gradient of a noise height field, and each ray adds 1 /
 * samples of light where it lands, separately for red, green and blue. The three light maps are
 * blurred with the inherited blur and then turned into colours, where one unit of light leaves
 * bgColor unchanged. The input pixels are never read, and the fixed Random seed makes the result
 * repeatable.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Random;

/**
 * Underwater caustics over bgColor (the image gives only the size). Light falls through a wavy
 * water surface (noise of scale pixels, turned by angle degrees, with turbulence extra octaves,
 * at moment time) and is bent by its slope times amount (1 = a fifth of scale per unit of slope); red, green and blue bend by 1 -/+
 * dispersion apart. samples rays per pixel are traced and the light is smoothed over a pixel; where they gather the background is
 * brightened and where they spread it is darkened, by brightness per unit of light.
 */
public class CausticsFilter extends AbstractWholeImageFilter {

	private final float scale;
	private final float angle;
	private final int brightness;
	private final float amount;
	private final float turbulence;
	private final float dispersion;
	private final float time;
	private final int samples;
	private final int bgColor;

	public CausticsFilter(float scale, float angle, int brightness, float amount, float turbulence, float dispersion, float time, int samples, int bgColor, ProgressEvents event) {
		super(event);
		// scale is kept at least 1 because positions are divided by it.
		this.scale = Math.max(1, scale);
		this.angle = (float) Math.toRadians(angle);
		this.brightness = brightness;
		this.amount = amount;
		this.turbulence = turbulence;
		this.dispersion = dispersion;
		this.time = time;
		this.samples = Math.max(1, samples);
		this.bgColor = bgColor;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		float[][] light = new float[3][w * h];
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		// One base octave plus the rounded turbulence, e.g. 2.4 gives 3 octaves.
		int octaves = 1 + Math.max(0, Math.round(turbulence));
		// Step in noise units for the central differences that estimate the surface slope.
		float e = 0.1f;
		// Seed 0 gives the same jitter on every run.
		Random random = new Random(0);
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++)
				for (int s = 0; s < samples; s++) {
					float sx = x + random.nextFloat(), sy = y + random.nextFloat();
					// Turns the sample point by angle into noise coordinates and divides by scale.
					float u = (sx * cos + sy * sin) / scale, v = (sy * cos - sx * sin) / scale;
					// Central difference: the slope is about (height(u + e) - height(u - e)) / 2e,
					// and likewise along v.
					float hu = (height(u + e, v, octaves) - height(u - e, v, octaves)) / (2 * e);
					float hv = (height(u, v + e, octaves) - height(u, v - e, octaves)) / (2 * e);
					// slope turned back into image directions, in pixels of bending
					float gx = (hu * cos - hv * sin) * amount * scale / 5, gy = (hu * sin + hv * cos) * amount * scale / 5;
					for (int c = 0; c < 3; c++) {
						// The factor is 1 - dispersion for red, 1 for green and 1 + dispersion for
						// blue, e.g. 0.9, 1 and 1.1 for dispersion 0.1.
						float f = 1 + (c - 1) * dispersion;
						int tx = (int) (sx + gx * f), ty = (int) (sy + gy * f);
						// Rays landing outside the image are dropped.
						if (tx >= 0 && ty >= 0 && tx < w && ty < h)
							light[c][ty * w + tx] += 1f / samples;
					}
				}
		}
		// A blur of radius 1 spreads each single-pixel deposit into a smooth light map.
		for (float[] l : light)
			blur(l, w, h, 1);
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			int rgb = bgColor & 0xff000000;
			for (int c = 0; c < 3; c++) {
				int shift = 16 - 8 * c;
				// Example: background channel 100 with brightness 50 gives 130 for light 1.6 and
				// 50 for light 0; the result is clamped to 0..255.
				int v = Math.round(((bgColor >> shift) & 0xff) + brightness * (light[c][i] - 1));
				rgb |= Math.max(0, Math.min(255, v)) << shift;
			}
			out[i] = rgb;
		}
		return out;
	}

	/** Water surface at (u, v): two noise layers drifting apart with time. */
	private float height(float u, float v, int octaves) {
		// The second layer swaps the axes and is offset by 50 so the two layers differ; time moves
		// them in different directions.
		return ImageMath.turbulence(u + time, v, octaves, false) + ImageMath.turbulence(v - time * 0.7f + 50, u + time * 0.5f + 50, octaves, false);
	}
}
