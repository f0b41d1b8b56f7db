/*
 * Blurs the layer's alpha onto a padded canvas. For each pixel it compares the blurred alpha there
 * with the alpha one light offset away: a positive drop mixes the pixel towards shineColor, and a
 * negative one darkens it through shade. The light offset and blur radius are scaled by
 * getOrigZoom. The partial render offsets decide which canvas borders stay transparent. Progress
 * is reported per row.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Shine on the image's shape (its alpha, softened by radius pixels) from a light at angle
 * (degrees, anticlockwise from the right): where the shape falls away within distance pixels
 * towards the light its edge lights up in shineColor, where it falls away from the light it
 * darkens; bevel (0..1) is the drop that gives the full effect. Beyond the layer's edges the shape
 * is transparent. brightness (0..1) tints the whole
 * shape towards shineColor. shadowOnly gives the shine alone.
 */
public class ShineFilter extends AbstractPartialBufferedImageOp {

	private final int angle, shineColor;
	private final float distance, radius, bevel, brightness;
	private final boolean shadowOnly;

	public ShineFilter(int angle, float distance, float radius, float bevel, int shineColor, boolean shadowOnly, float brightness, ProgressEvents event) {
		super(event);
		this.angle = angle;
		this.distance = distance;
		this.radius = radius;
		this.bevel = bevel;
		this.shineColor = shineColor;
		this.shadowOnly = shadowOnly;
		this.brightness = brightness;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		float z = getOrigZoom();
		int lx = Math.round((float) Math.cos(Math.toRadians(angle)) * distance * z);
		// Screen y grows downwards, so the sine is negated. At zoom 1, angle 90 with distance 10
		// gives lx = 0 and ly = -10, the sample straight above.
		int ly = -Math.round((float) Math.sin(Math.toRadians(angle)) * distance * z);
		// the shape on a canvas with a border wide enough for the blur and the light offset; the
		// border is transparent where it lies outside the layer, a copy of the edge where the
		// partial render cut the layer
		int pad = (int) Math.ceil(1.5f * radius * z) + Math.max(Math.abs(lx), Math.abs(ly)) + 1, sw = w + 2 * pad, sh = h + 2 * pad;
		int ox = getPartialRenderOffsetX(), oy = getPartialRenderOffsetY();
		// Each flag is true when that side of the rendered area is a real layer edge. A render
		// starting at ox = 0 has left true; one cut at ox > 0 has left false.
		boolean left = ox <= 0, top = oy <= 0, right = ox + w >= Math.round(getOrigWidth(w)), bottom = oy + h >= Math.round(getOrigHeight(h));
		int[] shape = new int[sw * sh];
		for (int y = -pad; y < h + pad; y++)
			for (int x = -pad; x < w + pad; x++)
				if (!(x < 0 && left || y < 0 && top || x >= w && right || y >= h && bottom))
					shape[(y + pad) * sw + x + pad] = AbstractWholeImageFilter.pixel(p, w, h, x, y) & 0xff000000;
		shape = GaussianFilter.blur(shape, sw, sh, radius * z);
		event.onStartProgress("Applying effect", h);
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				int i = y * w + x, c = p[i];
				int j = (y + pad) * sw + x + pad;
				// pad exceeds the light offset, so j + ly * sw + lx stays inside the canvas. drop
				// runs from -1 to 1 and is positive where the shape is more opaque here than
				// towards the light.
				float drop = ((shape[j] >>> 24) - (shape[j + ly * sw + lx] >>> 24)) / 255f;
				// bevel 0.25 with drop 0.1 gives k = 0.4. With bevel 0, k is 0, so there is no
				// shine or shade.
				float k = bevel > 0 ? Math.max(-1, Math.min(1, drop / bevel)) : 0;
				int lit = (c & 0xff000000) | (shineColor & 0xffffff);
				if (shadowOnly) {
					p[i] = ((int) ((c >>> 24) * Math.max(0, k)) << 24) | (shineColor & 0xffffff);
					continue;
				}
				// brightness 0.3 plus k 0.4 mixes 70 percent towards the lit colour, which carries
				// the pixel's own alpha. k = 1 gives full shine even with brightness 0.
				c = ImageMath.mixColors(Math.min(1, brightness + Math.max(0, k)), c, lit);
				// Only negative k darkens, and by at most half: k = -1 gives a factor of 0.5.
				p[i] = AbstractWholeImageFilter.shade(c, 1 + Math.min(0, k) / 2);
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}
}
