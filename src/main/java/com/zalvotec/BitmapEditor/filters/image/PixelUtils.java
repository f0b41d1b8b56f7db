/*
 * Holds the blend arithmetic for filters that lay generated pixels over an image. combinePixels
 * unpacks both ARGB values, works out a colour by mode, and composites it over the lower pixel;
 * rgbToHsb and hsbToRgb serve the hue-based modes. All channel arithmetic is integer 0..255, so
 * divisions by 255 truncate.
 */
package com.zalvotec.BitmapEditor.filters.image;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Pixel blending. The mode numbers are the positions in Filter.PIXEL_OPERATION_LIST.
 */
public class PixelUtils {

	public static final int REPLACE = 0, NORMAL = 1, MIN = 2, MAX = 3, ADD = 4, SUBTRACT = 5, DIFFERENCE = 6,
		MULTIPLY = 7, HUE = 8, SATURATION = 9, VALUE = 10, COLOR = 11, SCREEN = 12, AVERAGE = 13, OVERLAY = 14,
		CLEAR = 15, EXCHANGE = 16, DISSOLVE = 17, DST_IN = 18, ALPHA = 19, ALPHA_TO_GRAY = 20;

	/**
	 * Blends rgb1 (above) onto rgb2 (under) by mode op. The colour modes mix the two colours and
	 * then lay the result over rgb2 with rgb1's alpha; where rgb2 is transparent, rgb1's own
	 * colour shows. The other modes:
	 * Replace gives rgb1; Clear erases rgb2 by rgb1's alpha; Exchange takes rgb1's colour and keeps
	 * rgb2's alpha; Dissolve picks rgb1 (opaque) with probability alpha1/255, else rgb2;
	 * Destination in keeps rgb2 where rgb1 is opaque; Alpha masks rgb2 by rgb1's brightness;
	 * Alpha to gray paints rgb2's alpha as gray.
	 */
	public static int combinePixels(int rgb1, int rgb2, int op) {
		// Alpha is read with >>>, so it stays 0..255 despite the sign bit.
		int a1 = rgb1 >>> 24, r1 = (rgb1 >> 16) & 0xff, g1 = (rgb1 >> 8) & 0xff, b1 = rgb1 & 0xff;
		int a2 = rgb2 >>> 24, r2 = (rgb2 >> 16) & 0xff, g2 = (rgb2 >> 8) & 0xff, b2 = rgb2 & 0xff;
		int r, g, b;
		switch (op) {
		case REPLACE:
			return rgb1;
		case CLEAR:
			// Example for Clear: a2 = 200 and a1 = 128 leave 200 * 127 / 255 = 99.
			return ((a2 * (255 - a1) / 255) << 24) | (rgb2 & 0xffffff);
		case EXCHANGE:
			return (a2 << 24) | (mix(r2, r1, a1) << 16) | (mix(g2, g1, a1) << 8) | mix(b2, b1, a1);
		case DISSOLVE:
			// nextInt(255) gives 0..254, so a1 = 255 always picks rgb1 and a1 = 0 never does.
			return ThreadLocalRandom.current().nextInt(255) < a1 ? rgb1 | 0xff000000 : rgb2;
		case DST_IN:
			return ((a2 * a1 / 255) << 24) | (rgb2 & 0xffffff);
		case ALPHA:
			// The weights add up to 256, so >> 8 gives a brightness of 0..255; white gives 255.
			return ((a2 * ((r1 * 77 + g1 * 151 + b1 * 28) >> 8) / 255) << 24) | (rgb2 & 0xffffff);
		case ALPHA_TO_GRAY:
			r = g = b = a2;
			break;
		default:
			switch (op) {
			case MIN:
				r = Math.min(r1, r2); g = Math.min(g1, g2); b = Math.min(b1, b2);
				break;
			case MAX:
				r = Math.max(r1, r2); g = Math.max(g1, g2); b = Math.max(b1, b2);
				break;
			case ADD:
				r = Math.min(255, r1 + r2); g = Math.min(255, g1 + g2); b = Math.min(255, b1 + b2);
				break;
			case SUBTRACT:
				r = Math.max(0, r2 - r1); g = Math.max(0, g2 - g1); b = Math.max(0, b2 - b1);
				break;
			case DIFFERENCE:
				r = Math.abs(r1 - r2); g = Math.abs(g1 - g2); b = Math.abs(b1 - b2);
				break;
			case MULTIPLY:
				r = r1 * r2 / 255; g = g1 * g2 / 255; b = b1 * b2 / 255;
				break;
			case SCREEN:
				r = screen(r1, r2); g = screen(g1, g2); b = screen(b1, b2);
				break;
			case AVERAGE:
				r = (r1 + r2) / 2; g = (g1 + g2) / 2; b = (b1 + b2) / 2;
				break;
			case OVERLAY:
				r = overlay(r1, r2); g = overlay(g1, g2); b = overlay(b1, b2);
				break;
			case HUE:
			case SATURATION:
			case VALUE:
			case COLOR:
				float[] hsb1 = rgbToHsb(r1, g1, b1);
				float[] hsb = rgbToHsb(r2, g2, b2);
				if (op == HUE || op == COLOR) hsb[0] = hsb1[0];
				if (op == SATURATION || op == COLOR) hsb[1] = hsb1[1];
				if (op == VALUE) hsb[2] = hsb1[2];
				int c = hsbToRgb(hsb[0], hsb[1], hsb[2]);
				r = (c >> 16) & 0xff; g = (c >> 8) & 0xff; b = c & 0xff;
				break;
			default: // NORMAL
				r = r1; g = g1; b = b1;
			}
			// Where the lower pixel is transparent (a2 = 0), the mode result gives way to rgb1's
			// own colour. For example, Multiply with a2 = 0 yields r = r1.
			r = mix(r1, r, a2);
			g = mix(g1, g, a2);
			b = mix(b1, b, a2);
		}
		// lay the blended colour over the under pixel with the above pixel's alpha
		int wUnder = a2 * (255 - a1) / 255;
		// a never exceeds 255, since wUnder is at most 255 - a1.
		int a = a1 + wUnder;
		if (a == 0) return 0;
		r = (r * a1 + r2 * wUnder) / a;
		g = (g * a1 + g2 * wUnder) / a;
		b = (b * a1 + b2 * wUnder) / a;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** from + (to - from) * t / 255 */
	private static int mix(int from, int to, int t) {
		// Truncation toward zero makes a downward mix round up and an upward mix round down; t =
		// 255 gives exactly to.
		return from + (to - from) * t / 255;
	}

	private static int screen(int c1, int c2) {
		return 255 - (255 - c1) * (255 - c2) / 255;
	}

	private static int overlay(int c1, int c2) {
		// c2 chooses the branch. Example: c1 = 128 and c2 = 200 give 255 - 2 * 127 * 55 / 255 =
		// 201.
		return c2 < 128 ? 2 * c1 * c2 / 255 : 255 - 2 * (255 - c1) * (255 - c2) / 255;
	}

	static float[] rgbToHsb(int r, int g, int b) {
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		float h = 0;
		if (max != min) {
			float d = max - min;
			// Hue is measured in sixths: red at 0, green at 2 and blue at 4, offset by the other
			// two channels. Pure yellow gives (255 - 0) / 255 / 6 = 1/6.
			h = r == max ? (g - b) / d : g == max ? 2 + (b - r) / d : 4 + (r - g) / d;
			h /= 6;
			if (h < 0) h += 1;
		}
		// Grey keeps hue 0, and black keeps saturation 0 rather than dividing by zero.
		return new float[] { h, max == 0 ? 0 : (max - min) / (float) max, max / 255f };
	}

	static int hsbToRgb(float h, float s, float v) {
		float r = v, g = v, b = v;
		if (s > 0) {
			// Only the fractional part of h is used, so hue 1 wraps to 0; the sector i (0..5)
			// decides which channel takes v, p, q or t.
			float hh = (h - (float) Math.floor(h)) * 6;
			int i = (int) hh;
			float f = hh - i;
			float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
			switch (i) {
			case 0: r = v; g = t; b = p; break;
			case 1: r = q; g = v; b = p; break;
			case 2: r = p; g = v; b = t; break;
			case 3: r = p; g = q; b = v; break;
			case 4: r = t; g = p; b = v; break;
			default: r = v; g = p; b = q;
			}
		}
		// No alpha byte is set, so callers read only the low 24 bits.
		return ((int) (r * 255 + 0.5f) << 16) | ((int) (g * 255 + 0.5f) << 8) | (int) (b * 255 + 0.5f);
	}
}
