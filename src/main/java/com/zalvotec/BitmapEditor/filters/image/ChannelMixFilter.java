/*
 * Recolours each pixel on its own: filterRGB blends two channels with one weight through mix, then
 * blends that result into the remaining channel with a second weight; alpha passes through.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;

/**
 * Mixes channel pairs into the third channel: a blue-green mix (0 = all blue, 255 = all green) goes
 * into red by intoR (0 = none, 255 = replaces red), a red-blue mix into green, a green-red mix into
 * blue.
 */
public class ChannelMixFilter extends AbstractPointFilter {

	private final int blueGreen, redBlue, greenRed, intoR, intoG, intoB;

	public ChannelMixFilter(int blueGreen, int redBlue, int greenRed, int intoR, int intoG, int intoB, ProgressEvents event) {
		super(event);
		this.blueGreen = blueGreen;
		this.redBlue = redBlue;
		this.greenRed = greenRed;
		this.intoR = intoR;
		this.intoG = intoG;
		this.intoB = intoB;
	}

	/** from + (to - from) * t / 255 */
	private static int mix(int from, int to, int t) {
		// Integer division truncates, e.g. from 100 to 200 with t 128 gives 100 + 12800 / 255 =
		// 150; the clamp keeps the result in 0..255 even for weights outside 0..255.
		return ImageMath.clamp(from + (to - from) * t / 255, 0, 255);
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		// New red is red moved toward the blue-green mix by intoR; the green and blue lines follow
		// the same pattern with their own pairs.
		int nr = mix(r, mix(b, g, blueGreen), intoR);
		int ng = mix(g, mix(r, b, redBlue), intoG);
		int nb = mix(b, mix(g, r, greenRed), intoB);
		return (rgb & 0xff000000) | (nr << 16) | (ng << 8) | nb;
	}
}
