/*
 * Supplies the per-pixel rule for the inherited cellular pass, which is built with cell size 16.
 * The base class passes each pixel's cell colour and its f1 and f2 feature distances to cellPixel.
 * cellPixel then decides between that colour and the edge colour.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Crystal cells of 16 pixels, each filled with one image colour. Along the cell borders a band
 * of edgeThickness (1 = halfway from the border to the centre) is painted in edgeColor, fading into the
 * cell with fadeEdges.
 */
public class CrystallizeFilter extends AbstractCellularFilter {

	private final float edgeThickness;
	private final boolean fadeEdges;
	private final int edgeColor;

	public CrystallizeFilter(float edgeThickness, boolean fadeEdges, int edgeColor, ProgressEvents event) {
		super(16, event);
		this.edgeThickness = edgeThickness;
		this.fadeEdges = fadeEdges;
		this.edgeColor = edgeColor;
	}

	@Override
	protected int cellPixel(int color, float f1, float f2) {
		// A thickness of 0 or less means no band, which also avoids dividing by zero.
		if (edgeThickness <= 0)
			return color;
		// f2 - f1 is 0 on the border and about 1 at the cell's point; the band reaches at most halfway
		float t = (f2 - f1) / (edgeThickness / 2);
		// Example: edgeThickness 0.5 puts the band where f2 - f1 < 0.25; f2 - f1 = 0.1 gives t =
		// 0.4, a blend weight with fadeEdges and solid edgeColor without.
		return t >= 1 ? color : fadeEdges ? ImageMath.mixColors(t, edgeColor, color) : edgeColor;
	}
}
