/*
 * Gives each pixel a position t along the gradient from distance and shapes t by the interpolation
 * curve. It mixes the two colours by that value and merges the result into the pixel with
 * combinePixels. filter first finds, in whole-layer coordinates, how far the farthest corner is
 * from the start point; that distance normalises the non-conical types. The start point is then
 * shifted into the buffer's coordinates.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

/**
 * Paints a gradient from color1 to color2 over the image with the PixelUtils mode paintMode. It
 * starts at (x1, y1) (fractions of width and height) and runs along angle (radians); type 0
 * Linear, 1 Bilinear (both ways), 2 Radial, 3 Conical (round the start point), 4 Biconical,
 * 5 Square. Linear, bilinear, radial and square gradients reach color2 at the farthest corner;
 * with repeat they start over there instead of stopping. interpolation: 0 Linear, 1 Circle up,
 * 2 Circle down, 3 Smooth.
 */
public class GradientFilter extends AbstractPartialBufferedImageOp {

	private final int color1, color2, type, interpolation, paintMode;
	private final float cos, sin, angle, x1, y1;
	private final boolean repeat;

	public GradientFilter(int color1, int color2, int type, float angle, boolean repeat, int interpolation, float x1, float y1, int paintMode, ProgressEvents event) {
		super(event);
		this.color1 = color1;
		this.color2 = color2;
		this.type = type;
		this.angle = angle;
		this.cos = (float) Math.cos(angle);
		this.sin = (float) Math.sin(angle);
		this.repeat = repeat;
		this.interpolation = interpolation;
		this.x1 = x1;
		this.y1 = y1;
		this.paintMode = paintMode;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) throws IOException {
		int w = src.getWidth(), h = src.getHeight();
		int[] p = getRGB(src, 0, 0, w, h, null);
		float ow = getOrigWidth(w), oh = getOrigHeight(h);
		float sx = x1 * ow - getPartialRenderOffsetX(), sy = y1 * oh - getPartialRenderOffsetY();
		float len = 0;
		// Bits of i pick the corners (0, 0), (ow, 0), (0, oh) and (ow, oh), each measured with the
		// same distance as the pixels, so t reaches 1 at the farthest corner for the current type.
		for (int i = 0; i < 4; i++)
			len = Math.max(len, distance((i & 1) * ow - x1 * ow, (i >> 1) * oh - y1 * oh));
		event.onStartProgress("Applying effect", h);
		for (int y = 0; y < h; y++) {
			event.onProgress(y + 1);
			for (int x = 0; x < w; x++) {
				// Conical types already return a fraction of a turn, so they skip the division;
				// the max avoids dividing by zero.
				float t = type == 3 || type == 4 ? distance(x - sx, y - sy) : distance(x - sx, y - sy) / Math.max(len, 1);
				// repeat keeps the fractional part, so t = 1.3 becomes 0.3; otherwise t clamps to
				// 0..1, and negative linear positions give color1.
				t = repeat ? t - (float) Math.floor(t) : Math.max(0, Math.min(1, t));
				int c = ImageMath.mixColors(AbstractWholeImageFilter.curve(interpolation, t), color1, color2);
				p[y * w + x] = PixelUtils.combinePixels(c, p[y * w + x], paintMode);
			}
		}
		event.onEndProgress("Applying effect");
		dst = _initDst(dst, src, false);
		setRGB(dst, 0, 0, w, h, p);
		return dst;
	}

	/** How far (dx, dy) from the start is along the gradient: in pixels, or for the conical types as a fraction of a turn. */
	private float distance(float dx, float dy) {
		// along is the projection on the angle direction, across the perpendicular one.
		float along = dx * cos + dy * sin, across = dy * cos - dx * sin;
		switch (type) {
		case 1: return Math.abs(along);
		case 2: return (float) Math.hypot(dx, dy);
		// Angle from the direction in turns, wrapped into 0..1 by adding 1 after the remainder,
		// because Java's % keeps the sign.
		case 3: return (float) ((Math.atan2(dy, dx) - angle) / (2 * Math.PI) % 1 + 1) % 1;
		// Gives 0 along the direction and 1 opposite it, the same on both sides: half a turn away
		// maps to (1 + 3) % 2 - 1 = -1, whose absolute value is 1.
		case 4: return Math.abs(((float) ((Math.atan2(dy, dx) - angle) / Math.PI) % 2 + 3) % 2 - 1);
		// The larger of the two rotated offsets gives square contours.
		case 5: return Math.max(Math.abs(along), Math.abs(across));
		// Signed, so points behind the start are negative.
		default: return along;
		}
	}
}
