/*
 * Blurs a premultiplied copy of the pixels at two radii, keeps the positive per-channel difference
 * of the narrower blur minus the wider, and writes it back with the source alpha. The first pass
 * also records the largest channel difference, which the second pass turns into the stretch factor
 * when normalize is set.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Difference of Gaussians, an edge finder: the image blurred by radius1 less the image blurred by
 * radius1 + radius2 (radii in percent of the shorter side; radius2 is how much wider the second
 * blur is, so equal settings still find edges). normalize stretches the result to full
 * brightness, invert gives dark edges on white. Alpha is kept.
 */
public class DoGFilter extends AbstractPartialBufferedImageOp {

	private final float radius1, radius2;
	private final boolean normalize, invert;

	public DoGFilter(float radius1, float radius2, boolean normalize, boolean invert, ProgressEvents event) {
		super(event);
		this.radius1 = radius1;
		this.radius2 = radius2;
		this.normalize = normalize;
		this.invert = invert;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null), pm = p.clone();
		ImageMath.premultiply(pm, 0, pm.length);
		// Radii are percent of getOrigSize, so radius1 = 2 on a size of 500 gives a blur radius of
		// 10 pixels.
		float unit = getOrigSize(w, h) / 100;
		int[] b1 = GaussianFilter.blur(pm, w, h, radius1 * unit);
		int[] b2 = GaussianFilter.blur(pm, w, h, (radius1 + radius2) * unit);
		// Starting at 1 keeps 255 / max finite on a flat image, where every difference is 0.
		int max = 1;
		for (int i = 0; i < p.length; i++) {
			int v = 0;
			for (int s = 0; s < 24; s += 8)
				v |= Math.max(0, ((b1[i] >> s) & 0xff) - ((b2[i] >> s) & 0xff)) << s;
			for (int s = 0; s < 24; s += 8)
				max = Math.max(max, (v >> s) & 0xff);
			// b2 is reused to hold the difference once its blurred value at i has been read.
			b2[i] = v;
		}
		// Example: max 51 gives gain 5, so a difference of 10 becomes 50; min caps the product at
		// 255.
		float gain = normalize ? 255f / max : 1;
		for (int i = 0; i < p.length; i++) {
			// Alpha comes from the unblurred, unpremultiplied source.
			int v = p[i] & 0xff000000;
			for (int s = 0; s < 24; s += 8) {
				int c = Math.min(255, Math.round(((b2[i] >> s) & 0xff) * gain));
				v |= (invert ? 255 - c : c) << s;
			}
			p[i] = v;
		}
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
