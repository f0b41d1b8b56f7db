/*
 * Ignores the source colours and fills one array in three passes. The first pass adds per-pixel
 * noise around color, the second draws it out with a horizontal box blur through
 * BoxBlurFilter.blur, and the third brightens toward white following a sine across the width. Only
 * the source size is used.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Paints brushed metal over the whole image: color with random streaks (amount 0..1 of full
 * brightness, grey with monochrome, else per channel) drawn out sideways over radius pixels,
 * and a band of light down the middle as strong as shine (0..1).
 */
public class BrushedMetalFilter extends AbstractBufferedImageOp {

	private final int color, radius;
	private final float amount, shine;
	private final boolean monochrome;

	public BrushedMetalFilter(int color, int radius, float amount, boolean monochrome, float shine, ProgressEvents event) {
		super(event);
		this.color = color;
		this.radius = radius;
		this.amount = amount;
		this.monochrome = monochrome;
		this.shine = shine;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Starts from color's alpha; the loop then fills blue, green and red at shifts 0,
				// 8 and 16.
				int v = color & 0xff000000;
				for (int s = 0; s < 24; s += 8) {
					// Under monochrome every channel uses seed 0 and gets the same noise, giving
					// grey streaks; otherwise seeds 1, 9 and 17 differ per channel.
					float n = ImageMath.random(x, y, monochrome ? 0 : s + 1) * 2 - 1;
					v |= ImageMath.clamp(((color >> s) & 0xff) + Math.round(n * amount * 255), 0, 255) << s;
				}
				p[y * w + x] = v;
			}
		// Vertical radius 0, one iteration and no premultiplication make the blur purely
		// horizontal, which turns the noise into streaks.
		BoxBlurFilter.blur(p, w, h, radius, 0, 1, false);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = p[y * w + x];
				// The weight sin(pi * (x + 0.5) / w) is near 1 in the middle column and near 0 at
				// the edges; c | 0xffffff is white with c's alpha.
				p[y * w + x] = ImageMath.mixColors(shine * (float) Math.sin(Math.PI * (x + 0.5f) / w), c, c | 0xffffff);
			}
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
