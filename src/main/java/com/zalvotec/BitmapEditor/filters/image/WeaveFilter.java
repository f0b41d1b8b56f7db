/*
 * Draws a weave in a cell that repeats every xGap+xWidth by yGap+yWidth original-image pixels.
 * Each output pixel is mapped into its cell and tested against the vertical and horizontal thread
 * bands, then either left as the image or given a thread colour with optional shading.
 * setDimensions must run before filterRGB so the zoom is current; until then zoom is 1.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Weaves threads over the image: vertical threads xWidth pixels wide with xGap pixels between
 * them in startColor, horizontal ones yWidth wide and yGap apart in endColor (or both in the image
 * colours), crossing over and under in turn; the gaps show the image. roundThreads shades each
 * thread across its width, shadeCrossings darkens a thread where it goes under.
 */
public class WeaveFilter extends AbstractPointFilter {

	private final float xGap, yGap, xWidth, yWidth;
	private final boolean useImageColors, roundThreads, shadeCrossings;
	private final int startColor, endColor;
	private float zoom = 1;

	public WeaveFilter(float xGap, float yGap, float xWidth, float yWidth, boolean useImageColors, boolean roundThreads, boolean shadeCrossings,
		int startColor, int endColor, ProgressEvents event) {
		super(event);
		this.xGap = xGap;
		this.yGap = yGap;
		this.xWidth = xWidth;
		this.yWidth = yWidth;
		this.useImageColors = useImageColors;
		this.roundThreads = roundThreads;
		this.shadeCrossings = shadeCrossings;
		this.startColor = startColor;
		this.endColor = endColor;
	}

	@Override
	public void setDimensions(int width, int height) {
		zoom = getOrigZoom();
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		// Period of the pattern along each axis; with a non-positive period there is no cell, so
		// the image passes through.
		float px = xGap + xWidth, py = yGap + yWidth;
		if (px <= 0 || py <= 0)
			return rgb;
		// Pixel centres are taken back to original-image units so the pattern keeps its size at
		// any zoom.
		float ux = (x + 0.5f) / zoom, uy = (y + 0.5f) / zoom;
		// ix, iy index the cell, and floor rather than truncation keeps fx, fy within 0..period
		// even for negative values; px 10 and ux 23.5 give ix 2 and fx 3.5.
		int ix = (int) Math.floor(ux / px), iy = (int) Math.floor(uy / py);
		float fx = ux - ix * px, fy = uy - iy * py;
		// A pixel is on the vertical thread in the first xWidth of its cell and on the horizontal
		// one in the first yWidth; outside both it is a gap.
		boolean onV = fx < xWidth, onH = fy < yWidth;
		if (!onV && !onH)
			return rgb;
		// Cells alternate like a checkerboard: the vertical thread is on top where ix+iy is even
		// and underneath otherwise, and at a crossing the top thread is drawn.
		boolean vTop = ((ix + iy) & 1) == 0;
		boolean vertical = onV && (!onH || vTop);
		int c = useImageColors ? rgb : vertical ? startColor : endColor;
		float shade = 1;
		if (roundThreads) {
			// across runs from -1 to 1 over the thread's width, and the half-circle profile gives
			// shade 1 in the middle, falling to 0.4 at the edges.
			float across = 2 * (vertical ? fx / xWidth : fy / yWidth) - 1;
			shade = 0.4f + 0.6f * (float) Math.sqrt(Math.max(0, 1 - across * across));
		}
		// Away from crossings, d is the distance along the thread to the adjacent crossing where
		// it passes under; within half the gap (at least 1 pixel) the thread darkens down to half.
		// Example: yGap 8 and d 2 give 0.5 + 0.5*2/4 = 0.75.
		if (shadeCrossings && !(onV && onH)) {
			float d = vertical ? (vTop ? py - fy : fy - yWidth) : (vTop ? fx - xWidth : px - fx);
			shade *= 0.5f + 0.5f * Math.min(1, d / Math.max(1, (vertical ? yGap : xGap) / 2));
		}
		int r = (int) (((c >> 16) & 0xff) * shade), g = (int) (((c >> 8) & 0xff) * shade), b = (int) ((c & 0xff) * shade);
		// Alpha comes from the chosen colour, so a thread in startColor or endColor takes that
		// colour's alpha, not the image's.
		return (c & 0xff000000) | (r << 16) | (g << 8) | b;
	}
}
