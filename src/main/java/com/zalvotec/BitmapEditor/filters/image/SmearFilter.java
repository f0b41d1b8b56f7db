/*
 * Draws strokes with a Random seeded with 0, so the same settings always give the same smear. plot
 * clips every point to the image and mixes it in by mix. Colours are read from in while drawing
 * goes to out, so strokes never pick up colours laid by earlier strokes.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.util.Random;

/**
 * Smears the image with strokes of the colour found at their centres: shape 0 crosses, 1 lines
 * (both at angle radians), 2 filled circles, 3 filled squares, reaching distance / 2 pixels from
 * the centre. density * w * h / distance strokes are placed at random and laid on with opacity
 * mix. With background they cover the image, otherwise a transparent canvas.
 */
public class SmearFilter extends AbstractWholeImageFilter {

	private final int shape;
	private final int distance;
	private final float density;
	private final float angle;
	private final float mix;
	private final boolean background;

	public SmearFilter(int shape, int distance, float density, float angle, float mix, boolean background, ProgressEvents event) {
		super(event);
		this.shape = shape;
		this.distance = Math.max(1, distance);
		this.density = density;
		this.angle = angle;
		this.mix = mix;
		this.background = background;
	}

	@Override
	protected int[] filterPixels(int w, int h, int[] in) {
		int[] out = background ? in.clone() : new int[w * h];
		Random random = new Random(0);
		float r = distance / 2f;
		int ir = (int) r;
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		// For example, distance 4 and density 0.5 on 100 x 100 pixels give 1250 strokes. The
		// constructor keeps distance at least 1, so this never divides by zero.
		int strokes = (int) (density * w * h / distance);
		// chunk spreads progress over h steps: 1250 strokes on 100 rows report every 12 strokes.
		int chunk = Math.max(1, strokes / h);
		for (int n = 0; n < strokes; n++) {
			if (n % chunk == 0)
				event.onProgress(Math.min(h, n / chunk));
			int cx = random.nextInt(w), cy = random.nextInt(h);
			int color = in[cy * w + cx];
			if (shape <= 1) {
				for (int t = -ir; t <= ir; t++) {
					plot(out, w, h, cx + Math.round(t * cos), cy + Math.round(t * sin), color);
					// The second arm is perpendicular to the first. t = 0 is skipped so the centre
					// is not mixed in twice.
					if (shape == 0 && t != 0)
						plot(out, w, h, cx - Math.round(t * sin), cy + Math.round(t * cos), color);
				}
			} else {
				for (int dy = -ir; dy <= ir; dy++)
					for (int dx = -ir; dx <= ir; dx++)
						if (shape == 3 || dx * dx + dy * dy <= r * r)
							plot(out, w, h, cx + dx, cy + dy, color);
			}
		}
		return out;
	}

	private void plot(int[] out, int w, int h, int x, int y, int color) {
		if (x >= 0 && y >= 0 && x < w && y < h)
			out[y * w + x] = ImageMath.mixColors(mix, out[y * w + x], color);
	}
}
