/*
 * Composites transformed copies of the source over a copy of itself. For each copy index i, it
 * maps every output pixel back to a source pixel, reads that pixel, scales its alpha and blends it
 * normally over the result so far. Every copy samples the untouched in array, not the growing out,
 * so copies do not compound.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Video feedback: iterations copies of the image are laid over it, copy i moved i x distance
 * pixels along angle, turned by i x rotation (radians) and scaled by (1 + zoom)^i about centre
 * (fractions of width and height). Their opacity runs from startAlpha towards endAlpha.
 */
public class FeedbackFilter extends AbstractPartialBufferedImageOp {

	private final float distance, angle, rotation, zoom, startAlpha, endAlpha, centreX, centreY;
	private final int iterations;

	public FeedbackFilter(float distance, float angle, float rotation, float zoom, float startAlpha, float endAlpha, float centreX, float centreY, int iterations, ProgressEvents event) {
		super(event);
		this.distance = distance;
		this.angle = angle;
		this.rotation = rotation;
		this.zoom = zoom;
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
		this.centreX = centreX;
		this.centreY = centreY;
		this.iterations = iterations;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = getRGB(src, 0, 0, w, h, null), out = in.clone();
		// The centre is found in layer coordinates, then shifted by the partial-render offsets
		// into the buffer's coordinates.
		float cx = centreX * getOrigWidth(w) - getPartialRenderOffsetX(), cy = centreY * getOrigHeight(h) - getPartialRenderOffsetY();
		// distance is multiplied by getOrigZoom, like the other pixel lengths.
		float d = distance * getOrigZoom();
		event.onStartProgress("Applying effect", iterations);
		// the faintest copy first, so the stronger ones lie over it
		for (int i = iterations; i >= 1; i--) {
			event.onProgress(iterations - i + 1);
			// Alpha moves from startAlpha toward endAlpha with i but reaches neither: with 3
			// iterations the factors are 3/4, 2/4 and 1/4.
			float alpha = ImageMath.lerp((float) i / (iterations + 1), startAlpha, endAlpha);
			// Dividing cos and sin by s and turning by -rotation x i invert the copy's scale and
			// turn, because the loop maps output pixels back to source pixels.
			float s = (float) Math.pow(1 + zoom, i), cos = (float) Math.cos(-rotation * i) / s, sin = (float) Math.sin(-rotation * i) / s;
			float tx = cx + i * d * (float) Math.cos(angle), ty = cy + i * d * (float) Math.sin(angle);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					// Rounds to the nearest source pixel; pixels mapping outside the source leave
					// out unchanged.
					int sx = Math.round(cx + (x - tx) * cos - (y - ty) * sin), sy = Math.round(cy + (x - tx) * sin + (y - ty) * cos);
					if (sx < 0 || sy < 0 || sx >= w || sy >= h)
						continue;
					int c = in[sy * w + sx];
					c = ((int) ((c >>> 24) * alpha) << 24) | (c & 0xffffff);
					out[y * w + x] = PixelUtils.combinePixels(c, out[y * w + x], PixelUtils.NORMAL);
				}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, out);
		return dst;
	}
}
