package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Circular water ripples from centre (fractions of width and height): pixels move along the
 * radius by a sine wave of wavelength pixels, amplitude pixels high and shifted by phase
 * (radians), fading out at radius pixels.
 */
public class WaterFilter extends AbstractTransformFilter {

	private final float wavelength, amplitude, phase, centreX, centreY, radius;
	private float cx, cy, wl, amp, r;

	public WaterFilter(float wavelength, float amplitude, float phase, float centreX, float centreY, float radius, ProgressEvents event) {
		super(event);
		this.wavelength = wavelength;
		this.amplitude = amplitude;
		this.phase = phase;
		this.centreX = centreX;
		this.centreY = centreY;
		this.radius = radius;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		float z = getOrigZoom();
		cx = centreX * getOrigWidth(rect.width);
		cy = centreY * getOrigHeight(rect.height);
		wl = wavelength * z;
		amp = amplitude * z;
		r = radius * z;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		float dx = x - cx, dy = y - cy;
		double d = Math.hypot(dx, dy);
		out[0] = x;
		out[1] = y;
		if (d >= r || d == 0)
			return;
		double shift = amp * Math.sin(d / wl * 2 * Math.PI - phase) * (1 - d / r) / d;
		out[0] = x + (float) (dx * shift);
		out[1] = y + (float) (dy * shift);
	}
}
