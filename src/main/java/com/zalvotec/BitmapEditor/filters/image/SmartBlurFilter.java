/*
 * Runs two one-dimensional passes, first along rows and then along columns, each radius scaled by
 * getOrigZoom. Every pass weighs each of the four 8-bit channels, alpha included, separately. Work
 * is split by rows, and each call writes only its own row of out.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Edge-keeping blur: a Gaussian blur of hRadius pixels across and then vRadius pixels down, in
 * which each channel of a pixel only takes in neighbours that differ from it by at most threshold
 * (0..255), so noise is smoothed and edges stay sharp.
 */
public class SmartBlurFilter extends AbstractPartialBufferedImageOp {

	private final int threshold, hRadius, vRadius;

	public SmartBlurFilter(int threshold, int hRadius, int vRadius, ProgressEvents event) {
		super(event);
		this.threshold = threshold;
		this.hRadius = hRadius;
		this.vRadius = vRadius;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		p = blur(blur(p, w, h, hRadius * getOrigZoom(), true), w, h, vRadius * getOrigZoom(), false);
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}

	private int[] blur(final int[] in, final int w, final int h, float radius, final boolean across) {
		// Below half a pixel the pass returns its input array itself, not a copy.
		if (radius < 0.5f)
			return in;
		final int half = (int) Math.ceil(radius);
		final float[] k = new float[2 * half + 1];
		for (int i = -half; i <= half; i++)
			k[i + half] = (float) Math.exp(-2f * i * i / (radius * radius));
		final int[] out = new int[in.length];
		rows(w, h, y -> {
			for (int x = 0; x < w; x++) {
				int c = in[y * w + x], v = 0;
				for (int s = 0; s < 32; s += 8) {
					int own = (c >>> s) & 0xff;
					float sum = 0, wsum = 0;
					for (int i = -half; i <= half; i++) {
						int n = across ? AbstractWholeImageFilter.pixel(in, w, h, x + i, y) : AbstractWholeImageFilter.pixel(in, w, h, x, y + i);
						int nc = (n >>> s) & 0xff;
						if (Math.abs(nc - own) <= threshold) {
							sum += nc * k[i + half];
							wsum += k[i + half];
						}
					}
					// The pixel's own value always passes the test when threshold is at least 0.
					// So wsum is positive and the result is a weighted mean of the accepted values
					// only.
					v |= Math.round(sum / wsum) << s;
				}
				out[y * w + x] = v;
			}
		});
		return out;
	}
}
