/*
 * Walks every destination pixel and works out which source pixel lands there for the chosen type,
 * so every output pixel is written exactly once. The turns swap the destination size, which
 * _initDst receives.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Flips or turns the image by type: 1 flip left-right, 2 flip top-bottom, 3 both, 4 turn 90
 * degrees clockwise, 5 turn 90 degrees anticlockwise, 6 turn 180 degrees. Types 4 and 5 swap width
 * and height.
 */
public class FlipFilter extends AbstractBufferedImageOp {

	private final int type;

	public FlipFilter(int type, ProgressEvents event) {
		super(event);
		this.type = type;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		boolean turn = type == 4 || type == 5;
		// A 4 x 2 image turned by type 4 or 5 gives 2 x 4; in.length equals dw x dh either way.
		int dw = turn ? h : w, dh = turn ? w : h;
		int[] in = getRGB(src, 0, 0, w, h, null), out = new int[in.length];
		event.onStartProgress("Flipping", dh);
		for (int y = 0; y < dh; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < dw; x++) {
				int sx = x, sy = y;
				// Any other type leaves sx = x and sy = y, copying the image unchanged.
				switch (type) {
				case 1: sx = w - 1 - x; break;
				case 2: sy = h - 1 - y; break;
				case 3:
				// A 180 degree turn and a flip both ways move pixels identically.
				case 6: sx = w - 1 - x; sy = h - 1 - y; break;
				// With h = 2, destination (0, 0) reads source (0, 1), the bottom-left pixel, as a
				// clockwise turn needs.
				case 4: sx = y; sy = h - 1 - x; break;
				case 5: sx = w - 1 - y; sy = x; break;
				}
				out[y * dw + x] = in[sy * w + sx];
			}
		}
		event.onEndProgress("Flipping");
		dst = _initDst(dst, dw, dh, false);
		setRGB(dst, 0, 0, dw, dh, out);
		return dst;
	}
}
