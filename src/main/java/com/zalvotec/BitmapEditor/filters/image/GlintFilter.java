/*
 * Extracts the bright parts into a separate premultiplied buffer and blurs it. For every pixel it
 * then sums that buffer along eight lines up to len pixels long, weighting nearer samples more.
 * The sum is added to the original colour, or with glintOnly it is un-premultiplied and used as
 * the whole pixel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Star glints: the parts brighter than threshold (0..1), softened by blur pixels, send rays length
 * pixels long in eight directions (the diagonals at half strength), fading along them, at amount
 * (0..1). The glints are added to the image, or given alone with glintOnly.
 */
public class GlintFilter extends AbstractPartialBufferedImageOp {

	private static final int[][] DIRS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 } };
	private final float threshold, amount, blur;
	private final int length;
	private final boolean glintOnly;

	public GlintFilter(float threshold, float amount, int length, float blur, boolean glintOnly, ProgressEvents event) {
		super(event);
		this.threshold = threshold;
		this.amount = amount;
		this.length = length;
		this.blur = blur;
		this.glintOnly = glintOnly;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null), bright = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			// Brightness above threshold rescaled to 0..1: threshold 0.8 and brightness 229 give
			// about 0.49; the max keeps the divisor above zero at threshold 1.
			float over = (ImageMath.brightness(p[i]) / 255f - threshold) / Math.max(1e-3f, 1 - threshold);
			bright[i] = over <= 0 ? 0 : AbstractWholeImageFilter.shade(p[i], Math.min(1, over));
		}
		ImageMath.premultiply(bright, 0, bright.length);
		bright = GaussianFilter.blur(bright, w, h, blur * getOrigZoom());
		// Scaled by getOrigZoom but at least 1 when length is positive; length 0 turns the rays
		// off.
		int len = length > 0 ? Math.max(1, Math.round(length * getOrigZoom())) : 0;
		event.onStartProgress("Applying effect", h);
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int d = 0; d < DIRS.length; d++)
					for (int k = 1; k <= len; k++) {
						// Samples at x - k x dx, so each pixel gathers light from sources lying
						// behind it in that direction.
						int c = AbstractWholeImageFilter.pixel(bright, w, h, x - k * DIRS[d][0], y - k * DIRS[d][1]);
						// Weight falls linearly with k: len 3 gives 3/4, 2/4 and 1/4 of amount,
						// halved on the diagonals.
						float f = amount * (1 - (float) k / (len + 1)) * (d < 4 ? 1 : 0.5f);
						a += (c >>> 24) * f;
						r += ((c >> 16) & 0xff) * f;
						g += ((c >> 8) & 0xff) * f;
						b += (c & 0xff) * f;
					}
				int i = y * w + x, c = p[i];
				if (glintOnly)
					p[i] = AbstractConvolveFilter.pack(a, a > 0 ? r * 255 / a : 0, a > 0 ? g * 255 / a : 0, a > 0 ? b * 255 / a : 0);
				else
					p[i] = AbstractConvolveFilter.pack(c >>> 24, ((c >> 16) & 0xff) + r, ((c >> 8) & 0xff) + g, (c & 0xff) + b);
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
