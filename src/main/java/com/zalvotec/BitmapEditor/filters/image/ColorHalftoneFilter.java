/*
 * Renders a three-screen halftone, visiting each pixel once. For each of red, green and blue, it
 * turns the pixel into that screen's rotated cell grid and looks at the four nearest cell centres.
 * It samples the source at each centre for the ink needed and keeps the largest dot coverage.
 * Partial-render offsets are added so the screens stay fixed to the whole layer, and because the
 * output starts as a copy of the input, cells under one pixel leave the image unchanged.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * CMY halftone: each of cyan, magenta and yellow is printed as dots on its own screen, a grid of
 * cells 2 x dotRadius pixels wide turned by that screen's angle (degrees). A dot grows with the
 * ink its cell centre needs, up to covering the cell. Alpha is kept.
 */
public class ColorHalftoneFilter extends AbstractPartialBufferedImageOp {

	private final float dotRadius;
	/**
	 * Per-screen rotation: index 0 is cyan, read from the red channel, 1 magenta from green, 2
	 * yellow from blue.
	 */
	private final float[] cos = new float[3], sin = new float[3];

	public ColorHalftoneFilter(float dotRadius, float cyanScreenAngle, float magentaScreenAngle, float yellowScreenAngle, ProgressEvents event) {
		super(event);
		this.dotRadius = dotRadius;
		float[] angles = { cyanScreenAngle, magentaScreenAngle, yellowScreenAngle };
		for (int i = 0; i < 3; i++) {
			cos[i] = (float) Math.cos(Math.toRadians(angles[i]));
			sin[i] = (float) Math.sin(Math.toRadians(angles[i]));
		}
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = getRGB(src, 0, 0, w, h, null), out = in.clone();
		// Cell width in rendered pixels, e.g. dotRadius 4 at zoom 0.5 gives 4.
		float cell = 2 * dotRadius * getOrigZoom();
		int ox = getPartialRenderOffsetX(), oy = getPartialRenderOffsetY();
		event.onStartProgress("Applying effect", h);
		for (int y = 0; cell >= 1 && y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				int v = in[y * w + x] & 0xff000000;
				for (int ch = 0; ch < 3; ch++) {
					int shift = 16 - 8 * ch;
					float c = cos[ch], s = sin[ch];
					// the pixel in the screen's turned grid, in cells
					float u = ((x + ox) * c + (y + oy) * s) / cell, t = ((y + oy) * c - (x + ox) * s) / cell;
					// Cell centres lie at whole indices plus 0.5, so u0 and u0 + 1 are the two
					// cells whose centres surround u; bits of i pick among the four combinations
					// below.
					int u0 = (int) Math.floor(u - 0.5f), t0 = (int) Math.floor(t - 0.5f);
					float ink = 0;
					for (int i = 0; i < 4; i++) {
						float cu = u0 + (i & 1) + 0.5f, ct = t0 + (i >> 1) + 0.5f;
						// The cell centre is turned back into image coordinates, the offset
						// removed and the result clamped to the image, so centres near the border
						// sample edge pixels.
						int sx = Math.max(0, Math.min(w - 1, Math.round((cu * c - ct * s) * cell) - ox));
						int sy = Math.max(0, Math.min(h - 1, Math.round((cu * s + ct * c) * cell) - oy));
						// Ink needed is the complement of the channel, e.g. red 64 needs 1 - 64 /
						// 255, about 0.75, of cyan.
						float need = 1 - ((in[sy * w + sx] >> shift) & 0xff) / 255f;
						// The square root makes dot area follow the ink amount; full ink gives
						// about half the cell diagonal, which reaches the corners and covers the
						// cell.
						float r = (float) Math.sqrt(need) * 0.7072f * cell;
						float d = (float) Math.hypot(u - cu, t - ct) * cell;
						// r - d + 0.5 antialiases the dot edge over one pixel: fully inked half a
						// pixel inside the rim, none half a pixel outside.
						ink = Math.max(ink, Math.max(0, Math.min(1, r - d + 0.5f)));
					}
					// No ink leaves the channel at 255.
					v |= Math.round(255 * (1 - ink)) << shift;
				}
				out[y * w + x] = v;
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, out);
		return dst;
	}
}
