/*
 * Builds a drop shadow in one pass over pixel arrays. The source alpha is copied into a shifted
 * canvas, blurred with GaussianFilter, recoloured, and then either returned alone or placed under
 * the source with PixelUtils. Radius and offsets are scaled by getOrigZoom so a zoomed render
 * matches the full-size result. getPartialRenderContext decides whether the output may grow by
 * margins.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Drop shadow: the image's alpha blurred by radius pixels, moved by xOffset, yOffset pixels and
 * painted in shadowColor at opacity under the image (or alone with shadowOnly). addMargins widens
 * the image to the right and downwards so the shadow fits there (not in a partial preview, whose
 * size must stay); the top-left corner stays put, so a shadow going left or up is cut.
 */
public class ShadowFilter extends AbstractPartialBufferedImageOp {

	private final float radius, xOffset, yOffset, opacity;
	private final int shadowColor;
	private final boolean shadowOnly, addMargins;

	public ShadowFilter(float radius, float xOffset, float yOffset, float opacity, int shadowColor, boolean shadowOnly, boolean addMargins, ProgressEvents event) {
		super(event);
		this.radius = radius;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.opacity = opacity;
		this.shadowColor = shadowColor;
		this.shadowOnly = shadowOnly;
		this.addMargins = addMargins;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		float z = getOrigZoom(), r = radius * z;
		int xo = Math.round(xOffset * z), yo = Math.round(yOffset * z);
		boolean margins = addMargins && getPartialRenderContext() == null;
		// The margin is 1.5 times the scaled radius plus the offset, floored at zero. For example,
		// r = 4 and xo = 10 give ceil(6) + 10 = 16 extra columns, while xo = -20 gives max(0, -14)
		// = 0, so nothing is added.
		int dw = w + (margins ? Math.max(0, (int) Math.ceil(1.5f * r) + xo) : 0);
		int dh = h + (margins ? Math.max(0, (int) Math.ceil(1.5f * r) + yo) : 0);
		int[] shadow = new int[dw * dh];
		// The loop bounds keep the target inside dw x dh and the source index (y - yo, x - xo)
		// inside w x h. Only alpha is copied, so the blur spreads coverage and not colour.
		for (int y = Math.max(0, yo); y < Math.min(dh, h + yo); y++)
			for (int x = Math.max(0, xo); x < Math.min(dw, w + xo); x++)
				shadow[y * dw + x] = p[(y - yo) * w + x - xo] & 0xff000000;
		shadow = GaussianFilter.blur(shadow, dw, dh, r);
		// Blurred alpha is scaled by opacity and by the shadow colour's own alpha. Opacity 0.5
		// with alpha 255 gives k = 0.5, so full coverage 255 becomes 127.
		float k = opacity * (shadowColor >>> 24) / 255;
		for (int y = 0; y < dh; y++)
			for (int x = 0; x < dw; x++) {
				int i = y * dw + x;
				int s = ((int) ((shadow[i] >>> 24) * k) << 24) | (shadowColor & 0xffffff);
				// Pixels in the added margin have no source, so transparent 0 is laid over the
				// shadow there.
				shadow[i] = shadowOnly ? s : PixelUtils.combinePixels(x < w && y < h ? p[y * w + x] : 0, s, PixelUtils.NORMAL);
			}
		dst = _initDst(dst, dw, dh, false);
		setRGB(dst, 0, 0, dw, dh, shadow);
		return dst;
	}
}
