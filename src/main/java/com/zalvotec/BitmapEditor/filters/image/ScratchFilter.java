/*
 * filter reads the region's pixels, draws every scratch into that array point by point, and writes
 * it to dst. Scratches are placed in full-image coordinates and shifted by the partial render
 * offset, so a partial render draws the same scratches as a full one.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.Random;

/**
 * Draws count one-pixel scratches of color at opacity, combined with the image by the PixelUtils
 * mode operation. Each lies at a random place (from seed), length long (fraction of the shorter
 * side) and turned by angle (radians) plus up to angleVariation half turns either way.
 */
public class ScratchFilter extends AbstractPartialBufferedImageOp {

	private final float angle, angleVariation, length, opacity;
	private final int count, color, seed, operation;

	public ScratchFilter(float angle, float angleVariation, int count, float length, int color, int seed, float opacity, int operation, ProgressEvents event) {
		super(event);
		this.angle = angle;
		this.angleVariation = angleVariation;
		this.count = count;
		this.length = length;
		this.color = color;
		this.seed = seed;
		this.opacity = opacity;
		this.operation = operation;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		float ow = getOrigWidth(w), oh = getOrigHeight(h), len = length * getOrigSize(w, h);
		int ox = getPartialRenderOffsetX(), oy = getPartialRenderOffsetY();
		// Only the colour's alpha is scaled; an opaque colour at opacity 0.5 gets alpha 127.
		int c = ((int) ((color >>> 24) * opacity) << 24) | (color & 0xffffff);
		// The fixed seed gives the same scratches each run, as long as the draw order of x, y and
		// angle is kept.
		Random rnd = new Random(seed);
		event.onStartProgress("Applying effect", count);
		for (int i = 0; i < count; i++) {
			event.onProgress(i + 1);
			float x = rnd.nextFloat() * ow, y = rnd.nextFloat() * oh;
			double a = angle + angleVariation * Math.PI * (2 * rnd.nextFloat() - 1);
			float dx = (float) Math.cos(a) * len, dy = (float) Math.sin(a) * len;
			// Takes one step per pixel along the longer axis; a 30-pixel horizontal scratch gets
			// 30 steps and 31 points.
			int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
			for (int s = 0; s <= steps; s++) {
				// f runs from -0.5 to 0.5, so the scratch is centred on (x, y); length 0 draws a
				// single point.
				float f = steps == 0 ? 0 : (float) s / steps - 0.5f;
				int px = Math.round(x + dx * f) - ox, py = Math.round(y + dy * f) - oy;
				// Points outside the rendered region are skipped.
				if (px >= 0 && py >= 0 && px < w && py < h)
					p[py * w + px] = PixelUtils.combinePixels(c, p[py * w + px], operation);
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
