/*
 * Ripple distortion: the centre-filter parent hands distort each pixel's offset dx, dy from the
 * centre and its distance d, and distort writes displaced coordinates to out. transformSpace
 * multiplies wavelength, amplitude and radius by getOrigZoom() and must run before distort, which
 * reads those scaled copies.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Circular water ripples from centre (fractions of width and height): pixels move along the
 * radius by a sine wave of wavelength pixels, amplitude pixels high and shifted by phase
 * (radians), fading out at radius pixels.
 */
public class WaterFilter extends AbstractCentreFilter {

	private final float wavelength, amplitude, phase;
	/**
	 * Zoomed copies set by transformSpace; they stay 0 until it runs.
	 */
	private float wl, amp;

	public WaterFilter(float wavelength, float amplitude, float phase, float centreX, float centreY, float radius, ProgressEvents event) {
		super(centreX, centreY, radius, event);
		this.wavelength = wavelength;
		this.amplitude = amplitude;
		this.phase = phase;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		super.transformSpace(rect);
		float z = getOrigZoom();
		wl = wavelength * z;
		amp = amplitude * z;
		r = radius * z;
	}

	@Override
	void distort(int x, int y, float dx, float dy, double d, float[] out) {
		// The sine is damped linearly to zero at r, and dividing by d makes dx, dy a unit
		// direction, so the pixel moves amp*sin(...)*(1-d/r) pixels along the radius; at d = r/2
		// on a sine peak that is amp/2.
		double shift = amp * Math.sin(d / wl * 2 * Math.PI - phase) * (1 - d / r) / d;
		out[0] = x + (float) (dx * shift);
		out[1] = y + (float) (dy * shift);
	}
}
