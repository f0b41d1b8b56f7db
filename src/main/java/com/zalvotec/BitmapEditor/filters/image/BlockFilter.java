/*
 * Pixelates in one pass over a single array: filter reads all pixels and walks blocks whose size
 * is scaled by the original zoom. It averages each block with alpha weighting and overwrites the
 * block with that colour, then copies the array into the destination.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Pixelates: the image is cut into squares of blockSize pixels from its top-left corner and each
 * square is filled with its mean colour (colours weighted by alpha).
 */
public class BlockFilter extends AbstractPartialBufferedImageOp {

	private final int blockSize;

	public BlockFilter(int blockSize, ProgressEvents event) {
		super(event);
		this.blockSize = blockSize;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		// The block size is converted to rendered pixels and kept at least 1 so the loops advance,
		// e.g. blockSize 10 at zoom 0.25 gives round(2.5) = 3.
		int size = Math.max(1, Math.round(blockSize * getOrigZoom()));
		// blocks line up with the whole layer's corner, also in a partial render
		int x0 = -Math.floorMod(getPartialRenderOffsetX(), size), y0 = -Math.floorMod(getPartialRenderOffsetY(), size);
		event.onStartProgress("Applying effect", h);
		for (int by = y0; by < h; by += size) {
			event.onProgress(Math.max(0, by));
			// Block bounds are clipped to the image, so the first and last blocks of a row or
			// column may be partial.
			int ya = Math.max(0, by), yb = Math.min(h, by + size);
			for (int bx = x0; bx < w; bx += size) {
				int xa = Math.max(0, bx), xb = Math.min(w, bx + size);
				float a = 0, r = 0, g = 0, b = 0;
				for (int y = ya; y < yb; y++)
					for (int x = xa; x < xb; x++) {
						int c = p[y * w + x], ca = c >>> 24;
						a += ca;
						r += ((c >> 16) & 0xff) * ca;
						g += ((c >> 8) & 0xff) * ca;
						b += (c & 0xff) * ca;
					}
				// n counts every pixel of the clipped block, so a / n is the mean alpha including
				// transparent pixels, while the colours divide by a and are weighted by alpha.
				int n = (xb - xa) * (yb - ya);
				// A fully transparent block gives 0, which also avoids dividing by zero.
				int c = a == 0 ? 0 : AbstractConvolveFilter.pack(a / n, r / a, g / a, b / a);
				for (int y = ya; y < yb; y++)
					for (int x = xa; x < xb; x++)
						p[y * w + x] = c;
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
