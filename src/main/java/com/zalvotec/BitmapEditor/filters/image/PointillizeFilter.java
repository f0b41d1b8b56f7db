/*
 * cellPixel turns a cell's colour and distance f1 into the pixel colour by mixing it with
 * edgeColor by t, which rises from 0 inside the dot to 1 past its rim.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Dots of one image colour on a lattice of dotScale pixels, on an edgeColor ground. The dots
 * shrink as edgeThickness grows (0 = neighbouring dots touch); fuzziness (0..1 of the radius)
 * softens their rim, and fadeEdges shades each dot from its centre into edgeColor.
 */
public class PointillizeFilter extends AbstractCellularFilter {

	private final float edgeThickness;
	private final boolean fadeEdges;
	private final int edgeColor;
	private final float fuzziness;

	public PointillizeFilter(float dotScale, float edgeThickness, boolean fadeEdges, int edgeColor, float fuzziness, ProgressEvents event) {
		super(dotScale, event);
		this.edgeThickness = edgeThickness;
		this.fadeEdges = fadeEdges;
		this.edgeColor = edgeColor;
		this.fuzziness = fuzziness;
	}

	@Override
	protected int cellPixel(int color, float f1, float f2) {
		// The dot radius in f1's units: edgeThickness 0 gives 0.5, and 1 or more leaves only
		// edgeColor.
		float r = 0.5f * (1 - edgeThickness);
		if (r <= 0)
			return edgeColor;
		float soft = Math.max(0.001f, fuzziness * r);
		// t ramps across r - soft .. r. Example: r = 0.5 and fuzziness 0.2 give soft 0.1, so f1 =
		// 0.4 maps to 0 and f1 = 0.5 maps to 1. The 0.001 floor keeps the division finite.
		float t = Math.max(0, Math.min(1, (f1 - r + soft) / soft));
		t = curve(3, t);
		if (fadeEdges)
			t = Math.max(t, Math.min(1, f1 / r));
		return ImageMath.mixColors(t, color, edgeColor);
	}
}
