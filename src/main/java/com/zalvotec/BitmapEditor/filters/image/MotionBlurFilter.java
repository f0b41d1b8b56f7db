/*
 * filter reads all pixels, hands them to blur and writes the result into dst. For each output
 * pixel, blur samples n + 1 points along the motion path (translation, rotation and zoom about the
 * layer centre) and averages them. Optionally the average is alpha-weighted. Rows are processed
 * through rows, each writing only its own part of out.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Blurs each pixel along the path the image takes while it moves distance pixels along angle
 * (radians), turns by rotation (degrees) and scales by e^zoom about its centre; the path is centred
 * on the pixel. wrapEdges takes samples past an edge from the opposite edge instead of the
 * nearest one; premultiplyAlpha weights colours by alpha.
 */
public class MotionBlurFilter extends AbstractPartialBufferedImageOp {

	private final float distance, angle, rotation, zoom;
	private final boolean wrapEdges, premultiplyAlpha;

	public MotionBlurFilter(float distance, float angle, float rotation, float zoom, boolean wrapEdges, boolean premultiplyAlpha, ProgressEvents event) {
		super(event);
		this.distance = distance;
		this.angle = angle;
		this.rotation = rotation;
		this.zoom = zoom;
		this.wrapEdges = wrapEdges;
		this.premultiplyAlpha = premultiplyAlpha;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = blur(getRGB(src, 0, 0, w, h, null), w, h);
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}

	/** The blurred copy of the w x h pixels in. */
	int[] blur(final int[] in, final int w, final int h) {
		final int[] out = new int[in.length];
		// The distance is scaled by getOrigZoom; the centre is that of the full original size,
		// moved into this buffer's coordinates by the partial-render offset.
		float d = distance * getOrigZoom();
		final float dx = d * (float) Math.cos(angle), dy = d * (float) Math.sin(angle), rot = (float) Math.toRadians(rotation);
		final float cx = getOrigWidth(w) / 2 - getPartialRenderOffsetX(), cy = getOrigHeight(h) / 2 - getPartialRenderOffsetY();
		rows(w, h, y -> {
			for (int x = 0; x < w; x++) {
				float px = x - cx, py = y - cy, r = (float) Math.hypot(px, py);
				// The sample count is roughly the path length in pixels, capped at 64. Example:
				// distance 10 at angle 0 with no rotation or zoom gives n = 10, so 11 samples from
				// x - 5 to x + 5. Rotation and zoom add samples in proportion to the distance r
				// from the centre.
				int n = (int) Math.min(64, Math.ceil(Math.abs(dx) + Math.abs(dy) + (Math.abs(rot) + Math.abs(zoom)) * r));
				// n is 0 only when no motion reaches this pixel, so it is copied unchanged.
				if (n < 1) {
					out[y * w + x] = in[y * w + x];
					continue;
				}
				float a = 0, rr = 0, g = 0, b = 0;
				for (int i = 0; i <= n; i++) {
					// t runs from -0.5 to 0.5, so the path is centred on the pixel; e^(zoom * t)
					// scales both ways around it.
					float t = (float) i / n - 0.5f, s = (float) Math.exp(zoom * t);
					float cos = (float) Math.cos(rot * t) * s, sin = (float) Math.sin(rot * t) * s;
					int sx = Math.round(cx + px * cos - py * sin + dx * t), sy = Math.round(cy + px * sin + py * cos + dy * t);
					if (wrapEdges) {
						sx = Math.floorMod(sx, w);
						sy = Math.floorMod(sy, h);
					} else {
						sx = Math.max(0, Math.min(w - 1, sx));
						sy = Math.max(0, Math.min(h - 1, sy));
					}
					int c = in[sy * w + sx];
					float k = premultiplyAlpha ? (c >>> 24) : 1;
					a += c >>> 24;
					rr += ((c >> 16) & 0xff) * k;
					g += ((c >> 8) & 0xff) * k;
					b += (c & 0xff) * k;
				}
				// With premultiplyAlpha, colour sums are weighted by alpha and divided by the
				// alpha sum, so transparent samples do not darken the result; all-transparent
				// samples give colour 0. Alpha is always the plain mean.
				float k = premultiplyAlpha ? (a > 0 ? 1 / a : 0) : 1f / (n + 1);
				out[y * w + x] = AbstractConvolveFilter.pack(a / (n + 1), rr * k, g * k, b * k);
			}
		});
		return out;
	}
}
