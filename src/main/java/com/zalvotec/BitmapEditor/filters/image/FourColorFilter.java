/*
 * Blends the four corner colours by each pixel's fraction across and down the layer, then merges
 * the blend with the pixel through combinePixels.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Blends a bilinear gradient between the four corner colours of the layer into the image by a
 * PixelUtils operation.
 */
public class FourColorFilter extends AbstractPointFilter {

	private final int colorNW, colorNE, colorSW, colorSE, operation;
	private float w = 1, h = 1;

	public FourColorFilter(int colorNW, int colorNE, int colorSW, int colorSE, int operation, ProgressEvents event) {
		super(event);
		this.colorNW = colorNW;
		this.colorNE = colorNE;
		this.colorSW = colorSW;
		this.colorSE = colorSE;
		this.operation = operation;
	}

	@Override
	public void setDimensions(int width, int height) {
		// Dividing by width - 1 puts u = 1 exactly on the last column; the floor of 1 keeps
		// one-pixel layers from dividing by zero.
		w = Math.max(1, getOrigWidth(width) - 1);
		h = Math.max(1, getOrigHeight(height) - 1);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		float u = ImageMath.clamp(x / w, 0, 1), v = ImageMath.clamp(y / h, 0, 1);
		// Blends along the top and bottom edges by u first, then between the two by v.
		int c = ImageMath.mixColors(v, ImageMath.mixColors(u, colorNW, colorNE), ImageMath.mixColors(u, colorSW, colorSE));
		return PixelUtils.combinePixels(c, rgb, operation);
	}
}
