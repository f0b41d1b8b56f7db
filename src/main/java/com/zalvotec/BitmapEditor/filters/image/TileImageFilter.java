/*
 * Scales a whole image down to the tile size with BicubicScaleFilter. It then fills every output
 * pixel by wrapping its layer coordinates into that tile.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Fills the image with copies of itself shrunk to width x height pixels, laid in rows from the
 * top-left corner. The size stays. A partial preview takes the copies from the layer's tiny
 * preview, the only whole view of it at hand.
 */
public class TileImageFilter extends AbstractPartialBufferedImageOp {

	private final int width, height;

	public TileImageFilter(int width, int height, ProgressEvents event) {
		super(event);
		this.width = width;
		this.height = height;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		// The tile size scales with getOrigZoom and is at least one pixel.
		int tw = Math.max(1, Math.round(width * getOrigZoom())), th = Math.max(1, Math.round(height * getOrigZoom()));
		BufferedImage whole = prc != null && prc.tinyPreview != null ? prc.tinyPreview : src;
		int[] tile = getRGB(new BicubicScaleFilter(tw, th, event).filter(whole, null), 0, 0, tw, th, null);
		int ox = getPartialRenderOffsetX(), oy = getPartialRenderOffsetY();
		int[] p = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = tile[Math.floorMod(y + oy, th) * tw + Math.floorMod(x + ox, tw)];
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
