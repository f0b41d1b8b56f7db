/*
 * Builds a height map in bump from the chosen source, reshapes it with shape and softens it with
 * blur. It then lights every pixel in eachRow, using the height map's slopes as the surface
 * normal. Diffuse and specular terms are combined per channel with the light and surface colours,
 * and the source alpha is kept.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Bump-mapped lighting by a light from the upper left (45 degrees high), seen from viewDistance
 * pixels above the image centre. The bumps come from bumpSource (0 image brightness, 1 image
 * alpha, 2 a noise map, 3 a bevel rising from the edge of the opaque area), go through bumpShape
 * (0 Smooth, 1 Halfway between linear and smooth, 2 Triangle, 3 Circle down, 4 Gain), are blurred
 * by bumpSoftness pixels and scaled by bumpHeight. colorSource 0 lights the image in the
 * diffuseColor light; 1 lights a surface of diffuseColor in white light. Flat areas keep their
 * colour; slopes facing the light get brighter (with a highlight), the others darker.
 */
public class LightFilter extends AbstractWholeImageFilter {

	/**
	 * The light direction has unit length: 0.25 + 0.25 + 0.5 = 1, with LZ the sine of 45 degrees.
	 */
	private static final float LX = -0.5f, LY = -0.5f, LZ = 0.70710677f;

	private final float bumpHeight;
	private final float bumpSoftness;
	private final int bumpShape;
	private final float viewDistance;
	private final int colorSource;
	private final int bumpSource;
	private final int diffuseColor;

	public LightFilter(float bumpHeight, float bumpSoftness, int bumpShape, float viewDistance, int colorSource, int bumpSource, int diffuseColor, ProgressEvents event) {
		super(event);
		this.bumpHeight = bumpHeight;
		this.bumpSoftness = bumpSoftness;
		this.bumpShape = bumpShape;
		// Kept at least 1 so that vl stays above zero even at the centre pixel.
		this.viewDistance = Math.max(1, viewDistance);
		this.colorSource = colorSource;
		this.bumpSource = bumpSource;
		this.diffuseColor = diffuseColor;
	}

	@Override
	protected int[] filterPixels(final int w, final int h, final int[] in) {
		final float[] bump = new float[w * h];
		if (bumpSource == 3) {
			boolean[] inside = new boolean[w * h];
			for (int i = 0; i < inside.length; i++)
				inside[i] = in[i] >>> 24 >= 128;
			float[] d = distanceToEdge(inside, w, h);
			// The bevel ramp is a twentieth of the shorter side, so 400 x 300 gives 15 pixels;
			// anything 15 or more pixels from the edge is at full height.
			float width = Math.max(1, Math.min(w, h) / 20f);
			for (int i = 0; i < d.length; i++)
				bump[i] = Math.min(1, d[i] / width);
		} else {
			// The noise source uses a 32-pixel grain with 4 octaves; its roughly -1..1 output is
			// mapped to 0..1 and clamped.
			for (int i = 0; i < bump.length; i++)
				bump[i] = bumpSource == 0 ? ImageMath.brightness(in[i]) / 255f : bumpSource == 1 ? (in[i] >>> 24) / 255f
					: Math.max(0, Math.min(1, 0.5f + 0.5f * ImageMath.turbulence((i % w) / 32f, (i / w) / 32f, 4, false)));
		}
		for (int i = 0; i < bump.length; i++)
			bump[i] = shape(bump[i]);
		// Blurring comes after shaping, so shape always works on the raw 0..1 heights.
		blur(bump, w, h, bumpSoftness);

		final float cx = w / 2f, cy = h / 2f;
		final int[] out = new int[w * h];
		eachRow(w, h, y -> {
			for (int x = 0; x < w; x++) {
				// The unnormalised normal is (nx, ny, 1); bumpHeight makes slopes steeper or, if
				// negative, turns bumps into dents.
				float nx = -slopeX(bump, w, h, x, y) * bumpHeight, ny = -slopeY(bump, w, h, x, y) * bumpHeight;
				float nl = (float) Math.sqrt(nx * nx + ny * ny + 1);
				// The 1 - LZ term makes a flat surface give exactly 1 (nx = ny = 0, nl = 1, LZ + 1
				// - LZ), so flat areas keep their colour. Slopes facing away fall to about 0.29,
				// not black.
				float diffuse = Math.max(0, (nx * LX + ny * LY + LZ) / nl) + 1 - LZ;
				// highlight where the surface mirrors the light towards the eye
				float vx = cx - x, vy = cy - y, vl = (float) Math.sqrt(vx * vx + vy * vy + viewDistance * viewDistance);
				float hx = LX + vx / vl, hy = LY + vy / vl, hz = LZ + viewDistance / vl;
				// The half vector between the light and the view direction gives the highlight;
				// the power of 80 keeps it narrow and the 0.5 halves its strength.
				float nh = Math.max(0, (nx * hx + ny * hy + hz) / (nl * (float) Math.sqrt(hx * hx + hy * hy + hz * hz)));
				float spec = 0.5f * (float) Math.pow(nh, 80);
				int p = in[y * w + x];
				int surface = colorSource == 0 ? p : diffuseColor;
				int light = colorSource == 0 ? diffuseColor : 0xffffffff;
				int rgb = 0;
				for (int s = 0; s < 24; s += 8) {
					float l = ((light >> s) & 0xff) / 255f;
					float c = ((surface >> s) & 0xff) * l * diffuse + 255 * l * spec;
					// Each channel is surface times light times diffuse, plus a highlight tinted
					// by the light colour, capped at 255.
					rgb |= Math.min(255, Math.round(c)) << s;
				}
				out[y * w + x] = (p & 0xff000000) | rgb;
			}
		});
		return out;
	}

	private float shape(float t) {
		switch (bumpShape) {
		case 1: return (t + curve(3, t)) / 2;
		// The triangle shape turns heights 0 and 1 into 0 and 0.5 into 1, so mid heights become
		// ridges.
		case 2: return 1 - Math.abs(2 * t - 1);
		case 3: return curve(2, t);
		// The gain shape flattens both ends: t = 0.25 gives 0.0625 and t = 0.75 gives 0.9375.
		case 4: return t < 0.5f ? 4 * t * t * t : 1 - 4 * (1 - t) * (1 - t) * (1 - t);
		default: return curve(3, t);
		}
	}
}
