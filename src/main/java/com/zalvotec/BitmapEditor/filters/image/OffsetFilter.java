/*
 * transformSpace turns the fractional offsets into whole pixels of the original layer size.
 * transformInverse subtracts them, so each output pixel reads from up and to the left of itself.
 * EDGE_WRAP or EDGE_ZERO decides what is read past the edges.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Shifts the image right by xOffset and down by yOffset (fractions of its width and height). With
 * wrap, what leaves one side comes back on the other; without it the uncovered part is
 * transparent.
 */
public class OffsetFilter extends AbstractTransformFilter {

	private final float xOffset, yOffset;
	private float ox, oy;

	public OffsetFilter(float xOffset, float yOffset, boolean wrap, ProgressEvents event) {
		super(event);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		edgeAction = wrap ? EDGE_WRAP : EDGE_ZERO;
	}

	@Override
	protected void transformSpace(Rectangle rect) {
		// Example: xOffset 0.25 on a 200-pixel width gives 50, so output x = 60 reads source x =
		// 10 and the content moves right.
		ox = Math.round(xOffset * getOrigWidth(rect.width));
		oy = Math.round(yOffset * getOrigHeight(rect.height));
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		out[0] = x - ox;
		out[1] = y - oy;
	}
}
