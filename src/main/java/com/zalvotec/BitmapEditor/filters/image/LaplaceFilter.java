/*
 * Reads every pixel into an array and computes the output row by row, reporting progress after
 * each row, into a separate array so neighbour reads never see new values. It then writes that
 * array into the dst prepared by _initDst. Lookups of neighbours off the image go through
 * AbstractWholeImageFilter.pixel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Edge detection: each colour channel becomes the size of its Laplacian (the pixel against the
 * mean of its four neighbours) times contrast. Flat areas turn black and edges light; invert
 * turns that into dark edges on white. Alpha is kept.
 */
public class LaplaceFilter extends AbstractBufferedImageOp {

	private final float contrast;
	private final boolean invert;

	public LaplaceFilter(float contrast, boolean invert, ProgressEvents event) {
		super(event);
		this.contrast = contrast;
		this.invert = invert;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = getRGB(src, 0, 0, w, h, null), out = new int[in.length];
		event.onStartProgress("Applying effect", h);
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				int c = in[y * w + x];
				int l = AbstractWholeImageFilter.pixel(in, w, h, x - 1, y), r = AbstractWholeImageFilter.pixel(in, w, h, x + 1, y);
				int u = AbstractWholeImageFilter.pixel(in, w, h, x, y - 1), d = AbstractWholeImageFilter.pixel(in, w, h, x, y + 1);
				int v = c & 0xff000000;
				// Shifts 0, 8 and 16 cover blue, green and red; the alpha byte was already copied
				// into v.
				for (int s = 0; s < 24; s += 8) {
					int lap = 4 * ((c >> s) & 0xff) - ((l >> s) & 0xff) - ((r >> s) & 0xff) - ((u >> s) & 0xff) - ((d >> s) & 0xff);
					// lap ranges from -1020 to 1020, and a quarter of it is the difference from
					// the neighbour mean. Example: centre 200, all neighbours 100 and contrast 1
					// give lap 400 and e = 100; results are capped at 255.
					int e = Math.min(255, Math.round(Math.abs(lap) * contrast / 4));
					v |= (invert ? 255 - e : e) << s;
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
