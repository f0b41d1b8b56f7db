/*
 * Generates a checkerboard per pixel and ignores the input colour. setDimensions records the
 * original zoom before filterRGB runs. filterRGB maps each pixel centre back to unzoomed
 * coordinates, turns it by the angle, finds its square, and blends near the borders.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Paints a checkerboard of foreground and background squares, xScale x yScale pixels, turned by
 * angle degrees, with edges blended over fuzziness pixels. The image is replaced.
 */
public class CheckFilter extends AbstractPointFilter {

	private final int foreground, background, xScale, yScale, fuzziness;
	private final float cos, sin;
	/**
	 * Stays 1 until setDimensions stores the original zoom.
	 */
	private float zoom = 1;

	public CheckFilter(int foreground, int background, int xScale, int yScale, int fuzziness, float angle, ProgressEvents event) {
		super(event);
		this.foreground = foreground;
		this.background = background;
		this.xScale = Math.max(1, xScale);
		this.yScale = Math.max(1, yScale);
		this.fuzziness = fuzziness;
		this.cos = (float) Math.cos(Math.toRadians(angle));
		this.sin = (float) Math.sin(Math.toRadians(angle));
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Adding 0.5 samples each pixel at its centre.
		float ux = (x + 0.5f) / zoom, uy = (y + 0.5f) / zoom;
		float cx = (ux * cos + uy * sin) / xScale, cy = (uy * cos - ux * sin) / yScale;
		int ix = (int) Math.floor(cx), iy = (int) Math.floor(cy);
		// The parity of the two square indices picks the colour; floor keeps the squares
		// alternating across negative coordinates too.
		boolean fg = ((ix + iy) & 1) == 0;
		float t = 1;
		if (fuzziness > 0) {
			float fx = cx - ix, fy = cy - iy;
			// d is the distance to the nearest edge of the square, in unzoomed pixels.
			float d = Math.min(Math.min(fx, 1 - fx) * xScale, Math.min(fy, 1 - fy) * yScale);
			// On an edge t is 0.5, an even mix, reaching 1 at fuzziness / 2 inside, e.g. fuzziness
			// 4 and d = 1 give 0.75.
			t = Math.min(1, 0.5f + d / fuzziness);
		}
		return fg ? ImageMath.mixColors(t, background, foreground) : ImageMath.mixColors(t, foreground, background);
	}
}
