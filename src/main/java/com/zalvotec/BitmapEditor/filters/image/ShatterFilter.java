/*
 * Renders the shattered image by walking the source tiles and, for each output pixel near a tile's
 * new position, mapping it back into that tile. All steps draw into one out array, each step
 * composited over the earlier ones, so the trail builds up to the full transition. Progress is
 * reported once per step.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Shatters the image into square pieces of tile pixels that fly out from its centre. At
 * transition f (0..1) a piece has moved up to distance x f pixels (each piece its own share),
 * turned up to rotation x f degrees either way, grown by zoom x f and faded from startAlpha
 * towards endAlpha. iterations draws that many steps of the flight, a trail ending at f.
 */
public class ShatterFilter extends AbstractBufferedImageOp {

	private final float transition, distance, rotation, zoom, startAlpha, endAlpha;
	private final int iterations, tile;

	public ShatterFilter(float transition, float distance, float rotation, float zoom, float startAlpha, float endAlpha, int iterations, int tile, ProgressEvents event) {
		super(event);
		this.transition = transition;
		this.distance = distance;
		this.rotation = rotation;
		this.zoom = zoom;
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
		this.iterations = iterations;
		this.tile = tile;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight(), t = Math.max(1, tile), steps = Math.max(1, iterations);
		int[] in = getRGB(src, 0, 0, w, h, null), out = new int[in.length];
		float cx = w / 2f, cy = h / 2f;
		event.onStartProgress("Applying effect", steps);
		for (int k = 1; k <= steps; k++) {
			event.onProgress(k);
			// f grows linearly with k: transition 0.8 and 4 steps give f = 0.2, 0.4, 0.6, 0.8, and
			// the last step is the requested state.
			float f = transition * k / steps, alpha = ImageMath.lerp(f, startAlpha, endAlpha), scale = 1 + zoom * f;
			for (int ty = 0; ty < h; ty += t)
				for (int tx = 0; tx < w; tx += t) {
					float pcx = tx + t / 2f, pcy = ty + t / 2f;
					double dir = Math.atan2(pcy - cy, pcx - cx);
					// ImageMath.random is keyed on the tile corner, so a tile's share is the same
					// in every step and the piece moves along one straight line. Separate seeds 1
					// and 2 are used for the move and the turn.
					float move = distance * f * (0.5f + ImageMath.random(tx, ty, 1));
					float ncx = pcx + move * (float) Math.cos(dir), ncy = pcy + move * (float) Math.sin(dir);
					double a = Math.toRadians(rotation) * f * (2 * ImageMath.random(tx, ty, 2) - 1);
					// cos and sin are divided by scale so the inverse rotation also undoes the
					// zoom. This maps an output offset back to an unscaled offset inside the tile.
					float cos = (float) Math.cos(-a) / scale, sin = (float) Math.sin(-a) / scale;
					// Half the tile diagonal is about 0.7071 x t, so reach covers the rotated,
					// scaled tile around its new centre plus one pixel. For example, t = 10 and
					// scale 2 give ceil(14.144) + 1 = 16.
					int reach = (int) Math.ceil(t * scale * 0.7072f) + 1;
					for (int y = Math.max(0, (int) ncy - reach); y < Math.min(h, (int) ncy + reach); y++)
						for (int x = Math.max(0, (int) ncx - reach); x < Math.min(w, (int) ncx + reach); x++) {
							int sx = (int) Math.floor(pcx + (x + 0.5f - ncx) * cos - (y + 0.5f - ncy) * sin);
							int sy = (int) Math.floor(pcy + (x + 0.5f - ncx) * sin + (y + 0.5f - ncy) * cos);
							// Only points that land inside this tile, clipped to the image at the
							// right and bottom, are drawn; this stops a tile from copying
							// neighbouring pixels.
							if (sx < tx || sy < ty || sx >= Math.min(w, tx + t) || sy >= Math.min(h, ty + t))
								continue;
							int c = in[sy * w + sx];
							c = ((int) ((c >>> 24) * alpha) << 24) | (c & 0xffffff);
							// The new piece goes over what is already there, so tiles drawn later
							// in row order, and later steps, cover earlier ones.
							out[y * w + x] = PixelUtils.combinePixels(c, out[y * w + x], PixelUtils.NORMAL);
						}
				}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, out);
		return dst;
	}
}
