/*
 * Supplies AbstractTransferFilter with a per-channel curve that rescales a value linearly from the
 * input level range to the output range.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Maps the input range [lowLevel, highLevel] of every channel onto [lowOutputLevel,
 * highOutputLevel], clamping outside it; all levels 0..1.
 */
public class LevelsFilter extends AbstractTransferFilter {

	private final float low, high, lowOut, highOut;

	public LevelsFilter(float lowLevel, float highLevel, float lowOutputLevel, float highOutputLevel, ProgressEvents event) {
		super(event);
		this.low = lowLevel;
		this.high = highLevel;
		this.lowOut = lowOutputLevel;
		this.highOut = highOutputLevel;
	}

	@Override
	protected float transfer(float v, int c) {
		// Example: low 0.2, high 0.6 and v = 0.4 give t = 0.5, the midpoint of the output range.
		// When high is not above low, the ramp becomes a step at low instead of dividing by a zero
		// or negative width.
		float t = high > low ? ImageMath.clamp((v - low) / (high - low), 0, 1) : v >= low ? 1 : 0;
		return ImageMath.lerp(t, lowOut, highOut);
	}
}
