/*
 * Raises each channel value in 0..1 to 1 / gamma of that channel, c picking red, green or blue;
 * gamma 2 sends 0.25 to 0.5.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Gamma correction with one gamma per channel (0..2, 1 = unchanged, above 1 brightens).
 */
public class GammaFilter extends AbstractTransferFilter {

	private final float[] gamma;

	public GammaFilter(float rGamma, float gGamma, float bGamma, ProgressEvents event) {
		super(event);
		this.gamma = new float[] { rGamma, gGamma, bGamma };
	}

	@Override
	protected float transfer(float v, int c) {
		return (float) Math.pow(v, 1 / gamma[c]);
	}
}
