/*
 * The transfer base applies transfer to every channel value; for example, 0.4 at scale 2 gives
 * 0.8.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Multiplies every channel by scale (0..10), clamped to white.
 */
public class RescaleFilter extends AbstractTransferFilter {

	private final float scale;

	public RescaleFilter(float scale, ProgressEvents event) {
		super(event);
		this.scale = scale;
	}

	@Override
	protected float transfer(float v, int c) {
		return v * scale;
	}
}
