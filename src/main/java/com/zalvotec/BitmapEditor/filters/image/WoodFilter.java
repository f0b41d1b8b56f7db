/*
 * Procedural wood: each pixel's offset from the centre set in setDimensions is divided by the
 * zoom, rotated and scaled, then turned into a distance. That distance is folded into a repeating
 * ring value that picks a colour between startColor and endColor, and PixelUtils combines the
 * colour with the image pixel. setDimensions must run before filterRGB; until then the centre is
 * the origin.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Wood grain coloured from startColor to endColor and combined with the image by a PixelUtils
 * operation. Rings circle the layer centre, rings x 10 of them per scale pixels, stretched by
 * stretch along the direction turned by angle (radians), bent by turbulence (-1..5) and streaked
 * by fibres (0..1).
 */
public class WoodFilter extends AbstractPointFilter {

	private final float rings, scale, stretch, cos, sin, turbulence, fibres;
	private final int operation, startColor, endColor;
	private float zoom = 1, cx, cy;

	public WoodFilter(float rings, float scale, float stretch, float angle, float turbulence, float fibres, int operation, int startColor,
		int endColor, ProgressEvents event) {
		super(event);
		this.rings = rings;
		// Scale and stretch are kept at 0.01 or more because filterRGB divides by them.
		this.scale = Math.max(scale, 0.01f);
		this.stretch = Math.max(stretch, 0.01f);
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.turbulence = turbulence;
		this.fibres = fibres;
		this.operation = operation;
		this.startColor = startColor;
		this.endColor = endColor;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
		cx = getOrigWidth(width) / 2;
		cy = getOrigHeight(height) / 2;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float ux = (x - cx) / zoom, uy = (y - cy) / zoom;
		// Rotates the offset by angle and divides the second axis by stretch as well, so a stretch
		// above 1 elongates the rings along the second rotated axis.
		float nx = (ux * cos + uy * sin) / scale, ny = (uy * cos - ux * sin) / (scale * stretch);
		float d = (float) Math.sqrt(nx * nx + ny * ny) + 0.25f * turbulence * ImageMath.turbulence(nx, ny, 3, false);
		float t = d * rings * 10;
		// Folds the fractional part into a triangle wave 0..1..0 per ring: fractions 0.25, 0.5 and
		// 0.75 give 0.5, 1 and 0.5.
		t = 1 - Math.abs(2 * (t - (float) Math.floor(t)) - 1);
		if (fibres > 0)
			t = ImageMath.lerp(fibres * 0.5f, t, 0.5f + 0.5f * ImageMath.noise2(nx * 40, ny * 4));
		// t*t*(3-2t) eases the colour toward the ring ends: t 0.5 stays 0.5 and t 0.25 gives
		// 0.156.
		return PixelUtils.combinePixels(ImageMath.mixColors(t * t * (3 - 2 * t), startColor, endColor), rgb, operation);
	}
}
