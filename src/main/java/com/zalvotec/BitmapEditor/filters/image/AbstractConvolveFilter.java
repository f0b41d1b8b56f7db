/*
 * Base for neighbourhood filters that see the whole image. filter reads every pixel, premultiplies
 * by alpha, passes the pixels to filterPixels, and un-premultiplies the result before writing it
 * to dst. convolve runs rows through rows() and clamps edge coordinates. pack rounds channel sums
 * back to a pixel.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Base of the kernel filters. filter() hands the whole image, premultiplied by alpha, to
 * filterPixels and un-premultiplies the result; convolve() applies a kernel with edge pixels
 * repeated. Pixel radii are scaled by the preview zoom so a preview matches the commit.
 */
public abstract class AbstractConvolveFilter extends AbstractPartialBufferedImageOp {

	AbstractConvolveFilter(ProgressEvents event) {
		super(event);
	}

	/** Returns the filtered premultiplied pixels of the w x h premultiplied image in. */
	protected abstract int[] filterPixels(int w, int h, int[] in);

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		// Once premultiplied, a transparent pixel adds no colour to its neighbours, so its hidden
		// RGB values cannot bleed into edges.
		ImageMath.premultiply(p, 0, p.length);
		p = filterPixels(w, h, p);
		ImageMath.unpremultiply(p, 0, p.length);
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}

	/** Convolves in (w x h) with the kw x kh kernel k (row after row, centred). */
	static int[] convolve(final int[] in, final int w, final int h, final float[] k, final int kw, final int kh) {
		final int[] out = new int[in.length];
		// The kernel's centre: a 3 x 3 kernel gives cx = cy = 1, so tap (0, 0) reads pixel (x-1,
		// y-1).
		final int cx = kw / 2, cy = kh / 2;
		rows(w, h, y -> {
			for (int x = 0; x < w; x++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int ky = 0, i = 0; ky < kh; ky++) {
					// Clamped rows and columns repeat the edge pixels, so the output keeps the
					// input's size.
					int row = ImageMath.clamp(y + ky - cy, 0, h - 1) * w;
					for (int kx = 0; kx < kw; kx++, i++) {
						float f = k[i];
						// Zero taps add nothing and are skipped.
						if (f == 0)
							continue;
						int p = in[row + ImageMath.clamp(x + kx - cx, 0, w - 1)];
						// Alpha is read unsigned, so 0xff gives 255, not -1.
						a += f * (p >>> 24);
						r += f * ((p >> 16) & 0xff);
						g += f * ((p >> 8) & 0xff);
						b += f * (p & 0xff);
					}
				}
				out[y * w + x] = pack(a, r, g, b);
			}
		});
		return out;
	}

	/** Rounds and clamps the four channels to 0..255. */
	static int pack(float a, float r, float g, float b) {
		// Sums above 255 or below 0, as sharpening kernels produce, are clamped; 255.6 rounds to
		// 256 and is stored as 255.
		return (ImageMath.clamp((int) (a + 0.5f), 0, 255) << 24) | (ImageMath.clamp((int) (r + 0.5f), 0, 255) << 16)
			| (ImageMath.clamp((int) (g + 0.5f), 0, 255) << 8) | ImageMath.clamp((int) (b + 0.5f), 0, 255);
	}
}
