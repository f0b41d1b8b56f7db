/*
 * A per-pixel alpha change: the base filter calls filterRGB for each pixel, which rewrites only
 * the top byte and leaves the colour bits as they are.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Changes alpha by opacity (0..255). operation: 0 sets alpha to opacity, 1 scales alpha by
 * opacity / 255, 2 scales the transparency (255 - alpha) by opacity / 255.
 */
public class OpacityFilter extends AbstractPointFilter {

	private final int opacity, operation;

	public OpacityFilter(int opacity, int operation, ProgressEvents event) {
		super(event);
		this.opacity = ImageMath.clamp(opacity, 0, 255);
		this.operation = operation;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = rgb >>> 24;
		// Any operation other than 1 or 2 sets alpha to opacity. Example: alpha 200 with opacity
		// 128 gives 100 in mode 1, and 255 - 55 * 128 / 255 = 228 in mode 2.
		a = operation == 1 ? a * opacity / 255 : operation == 2 ? 255 - (255 - a) * opacity / 255 : opacity;
		return (a << 24) | (rgb & 0xffffff);
	}
}
