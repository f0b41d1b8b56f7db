/*
 * Maps each channel value v in 0..1 through an exponential saturation curve; exposure 1 sends 1 to
 * about 0.63, and exposure 0 gives 0 everywhere.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Simulates a film exposure: each channel becomes 1 - e^(-v * exposure) (exposure 0..10).
 */
public class ExposureFilter extends AbstractTransferFilter {

	private final float exposure;

	public ExposureFilter(float exposure, ProgressEvents event) {
		super(event);
		this.exposure = exposure;
	}

	@Override
	protected float transfer(float v, int c) {
		return 1 - (float) Math.exp(-v * exposure);
	}
}
