/*
 * Maps each channel value through a gain S-curve built from two mirrored bias curves, then through
 * one more bias curve.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Tone curve of each channel by gain (contrast S-curve, 0.5 = unchanged) and then bias (0.5 =
 * unchanged, lower darkens, higher brightens); both 0..1.
 */
public class GainFilter extends AbstractTransferFilter {

	private final float gain;
	private final float bias;

	public GainFilter(float gain, float bias, ProgressEvents event) {
		super(event);
		this.gain = gain;
		this.bias = bias;
	}

	/** Bends v so that 0.5 maps to b. */
	private static float bias(float v, float b) {
		// Power curve with exponent log b / log 0.5, so 0.5 maps to b; b = 0.25 gives exponent 2
		// and darkens.
		return (float) Math.pow(v, Math.log(b) / Math.log(0.5));
	}

	@Override
	protected float transfer(float v, int c) {
		// Each half of the range gets its own bias curve, mirrored in the upper half; gain 0.5
		// gives exponent 1 and leaves v unchanged.
		float g = v < 0.5f ? bias(2 * v, 1 - gain) / 2 : 1 - bias(2 - 2 * v, 1 - gain) / 2;
		return bias(g, bias);
	}
}
