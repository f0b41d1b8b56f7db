/*
 * filter reads every pixel and builds a mask of the bright parts. It then zoom-blurs the mask with
 * a MotionBlurFilter that shares this filter's partial render context, and either adds the result
 * back onto the image or returns it alone.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Light rays: the parts brighter than threshold (0..1) are zoom-blurred out from and in towards
 * the centre by strength (0..1), and the rays are added to the image at opacity, or given alone
 * with raysOnly.
 */
public class RaysFilter extends AbstractPartialBufferedImageOp {

	private final float opacity, threshold, strength;
	private final boolean raysOnly;

	public RaysFilter(float opacity, float threshold, float strength, boolean raysOnly, ProgressEvents event) {
		super(event);
		this.opacity = opacity;
		this.threshold = threshold;
		this.strength = strength;
		this.raysOnly = raysOnly;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null), mask = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			// Example: threshold 0.6 and brightness 204 (0.8) give over = 0.5. The 1e-3 floor
			// keeps threshold 1 from dividing by zero.
			float over = (ImageMath.brightness(p[i]) / 255f - threshold) / Math.max(1e-3f, 1 - threshold);
			// Dark pixels keep only their alpha, so they add no colour to the rays.
			mask[i] = over <= 0 ? p[i] & 0xff000000 : AbstractWholeImageFilter.shade(p[i], Math.min(1, over));
		}
		MotionBlurFilter zoomBlur = new MotionBlurFilter(0, 0, 0, strength, false, true, event);
		zoomBlur.setPartialRenderContext(getPartialRenderContext());
		int[] rays = zoomBlur.blur(mask, w, h);
		for (int i = 0; i < p.length; i++) {
			// Only the ray's alpha is scaled by opacity; ADD then weights the ray by that alpha
			// over the image.
			int ray = ((int) ((rays[i] >>> 24) * opacity) << 24) | (rays[i] & 0xffffff);
			p[i] = raysOnly ? ray : PixelUtils.combinePixels(ray, p[i], PixelUtils.ADD);
		}
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
