/*
 * transformSpace turns the fractional settings into pixels for the current size, and it must run
 * before transformInverse shifts each output pixel by the wave values.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Ripples: each row is moved sideways by xAmplitude times a wave of y with length xWavelength,
 * and each column up and down by yAmplitude times a wave of x with length yWavelength. Amplitudes
 * and wavelengths are fractions of the shorter side. waveType: 0 sine, 1 sawtooth, 2 triangle,
 * 3 noise.
 */
public class RippleFilter extends AbstractTransformFilter {

	private final int waveType;
	private final float xAmplitude, xWavelength, yAmplitude, yWavelength;
	private float ax, wx, ay, wy;

	public RippleFilter(int waveType, float xAmplitude, float xWavelength, float yAmplitude, float yWavelength, ProgressEvents event) {
		super(event);
		this.waveType = waveType;
		this.xAmplitude = xAmplitude;
		this.xWavelength = xWavelength;
		this.yAmplitude = yAmplitude;
		this.yWavelength = yWavelength;
		edgeAction = EDGE_CLAMP;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		float s = getOrigSize(rect.width, rect.height);
		ax = xAmplitude * s;
		wx = xWavelength * s;
		ay = yAmplitude * s;
		wy = yWavelength * s;
	}

	/** The wave at t radians, -1..1. */
	private float wave(float t) {
		// Wrapping t into one period makes the sawtooth and triangle repeat every 2 pi: t = pi
		// gives f = 0.5, sawtooth 0 and triangle 1.
		float f = (float) (t / (2 * Math.PI));
		f -= Math.floor(f);
		switch (waveType) {
		case 1:
			return 2 * f - 1;
		case 2:
			return 1 - 2 * Math.abs(2 * f - 1);
		case 3:
			return 2 * ImageMath.noise2(t / 2, 0.37f);
		default:
			return (float) Math.sin(t);
		}
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// y / wx is taken as radians, so one period spans 2 pi times wx pixels.
		out[0] = x + ax * wave(y / wx);
		out[1] = y + ay * wave(x / wy);
	}
}
