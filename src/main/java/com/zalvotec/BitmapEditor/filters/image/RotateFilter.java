/*
 * transformSpace fixes the source and output centres and, with resize, enlarges rect to the
 * rotated bounds; transformInverse then rotates each output pixel centre back into the source.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Rotates the image about its centre by angle radians (the turn RotateCommand gives the layer
 * position, -angle in y-down coordinates). With resize the output grows to the rotated bounding
 * box; without it, the output keeps the source size and the corners are cut.
 */
public class RotateFilter extends AbstractTransformFilter {

	private final float cos;
	private final float sin;
	private final boolean resize;
	private float srcCX, srcCY, dstCX, dstCY;

	public RotateFilter(float angle, ProgressEvents event) {
		this(angle, true, event);
	}

	public RotateFilter(float angle, boolean resize, ProgressEvents event) {
		super(event);
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.resize = resize;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		srcCX = rect.width / 2f;
		srcCY = rect.height / 2f;
		if (resize) {
			// Example: 100x50 turned 90 degrees gives 50x100; Math.max keeps each side at least 1.
			int w = Math.max(1, Math.round(Math.abs(rect.width * cos) + Math.abs(rect.height * sin)));
			int h = Math.max(1, Math.round(Math.abs(rect.width * sin) + Math.abs(rect.height * cos)));
			rect.width = w;
			rect.height = h;
		}
		dstCX = rect.width / 2f;
		dstCY = rect.height / 2f;
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// The maths works on pixel centres and removes the half pixel at the end, so a half turn
		// of a 4-wide image maps pixel 0 exactly onto pixel 3.
		float px = x + 0.5f - dstCX;
		float py = y + 0.5f - dstCY;
		out[0] = px * cos - py * sin + srcCX - 0.5f;
		out[1] = px * sin + py * cos + srcCY - 0.5f;
	}
}
