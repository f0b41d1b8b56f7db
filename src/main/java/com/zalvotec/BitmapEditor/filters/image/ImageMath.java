package com.zalvotec.BitmapEditor.filters.image;

/**
 * Math helpers shared by the filters.
 */
public final class ImageMath {

	public static float clamp(float x, float a, float b) {
		return x < a ? a : x > b ? b : x;
	}

	/**
	 * Divides the colour channels of p[offset..offset+length) by their alpha, in place.
	 * Fully transparent and fully opaque pixels are left as they are.
	 */
	public static void unpremultiply(int[] p, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			int rgb = p[i];
			int a = rgb >>> 24;
			if (a != 0 && a != 255) {
				float f = 255f / a;
				int r = Math.min(255, (int) (((rgb >> 16) & 0xff) * f + 0.5f));
				int g = Math.min(255, (int) (((rgb >> 8) & 0xff) * f + 0.5f));
				int b = Math.min(255, (int) ((rgb & 0xff) * f + 0.5f));
				p[i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
	}
}
