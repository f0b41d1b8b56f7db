/*
 * setDimensions captures the zoom before filtering, and zoom stays 1 if it was never called.
 * filterRGB maps each pixel back by that zoom, rotates it by angle and builds a noisy sine phase
 * from it. It then multiplies the colour channels by a shade of 0..1.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Marble veins shaded into the image: dark veins run across the direction turned by angle
 * (radians), spaced scale pixels apart (stretched by stretch along them) and bent by turbulence
 * octaves of noise, turbulenceFactor (0..1) strong. Alpha is kept.
 */
public class MarbleTexFilter extends AbstractPointFilter {

	private final float scale, stretch, cos, sin, turbulence, turbulenceFactor;
	private float zoom = 1;

	public MarbleTexFilter(float scale, float stretch, float angle, float turbulence, float turbulenceFactor, ProgressEvents event) {
		super(event);
		// The 0.01 minimum keeps the divisions by scale and by scale * stretch finite.
		this.scale = Math.max(scale, 0.01f);
		this.stretch = Math.max(stretch, 0.01f);
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.turbulence = turbulence;
		this.turbulenceFactor = turbulenceFactor;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float ux = x / zoom, uy = y / zoom;
		// nx grows by 1 every scale pixels along the rotated direction, while ny grows stretch
		// times slower across it.
		float nx = (ux * cos + uy * sin) / scale, ny = (uy * cos - ux * sin) / (scale * stretch);
		float phase = nx + 4 * turbulenceFactor * ImageMath.turbulence(nx, ny, turbulence, true);
		// The sine is zero at every integer phase, giving shade 0, a black vein, once per scale
		// pixels. The exponent 0.3 widens the light bands, so a sine of 0.1 already gives a shade
		// of about 0.5.
		float shade = (float) Math.pow(Math.abs(Math.sin(phase * Math.PI)), 0.3);
		int r = (int) (((rgb >> 16) & 0xff) * shade), g = (int) (((rgb >> 8) & 0xff) * shade), b = (int) ((rgb & 0xff) * shade);
		return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
	}
}
