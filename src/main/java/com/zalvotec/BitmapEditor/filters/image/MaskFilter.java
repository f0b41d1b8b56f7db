/*
 * A bitwise AND per pixel: mask 0xff00ff00 keeps alpha and green and zeroes red and blue.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * ANDs each pixel with mask (ARGB), keeping only the bits set in the mask colour.
 */
public class MaskFilter extends AbstractPointFilter {

	private final int mask;

	public MaskFilter(int mask, ProgressEvents event) {
		super(event);
		this.mask = mask;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		return rgb & mask;
	}
}
