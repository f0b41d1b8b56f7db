/*
 * Loads drawables from resources and tints them with a colour filter, where colour 0 always means
 * no tint. The colour or theme attribute given to each variant is resolved and then handed to
 * tintDrawable. getColorForHSI builds a colour from hue, saturation and intensity.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.solvelin.appsupport.R;

/**
 * Drawable helper: loading and tinting.
 */
public final class DH {

	private DH() {
	}

	public static Drawable getDrawable(Resources res, int drawableRes) {
		return ResourcesCompat.getDrawable(res, drawableRes, null);
	}

	/** a tinted copy of the drawable; color 0 (no color) leaves it as it is */
	public static Drawable tintDrawable(Drawable d, int color) {
		if (d == null || color == 0)
			return d;
		// mutate() keeps the filter from reaching other drawables loaded from the same resource.
		// SRC_IN keeps the drawable's alpha shape and replaces its colour.
		d = d.mutate();
		d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return d;
	}

	/** color -1 is white */
	public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
		return tintDrawable(getDrawable(context.getResources(), drawableRes), color);
	}

	/** tinted with the color of the theme attribute */
	public static Drawable getAttrTintedDrawable(Context context, int drawableRes, int colorAttr) {
		return getTintedDrawable(context, drawableRes, AH.getCurrentThemeAttrColor(context, colorAttr));
	}

	/** tinted like the icons of the action bar */
	public static Drawable getDrawableTintedMenuAction(Activity activity, int drawableRes) {
		return getAttrTintedDrawable(activity, drawableRes, R.attr.drawableTintMenuAction);
	}

	/** the icon of a sub-menu: tinted with the color, or else with the theme attribute's color */
	public static Drawable getSubmenuDrawable(Context context, Drawable d, int tint, int tintAttr) {
		// An explicit tint wins, then the attribute's colour. If both are 0, the drawable is not
		// tinted.
		return tintDrawable(d, tint != 0 ? tint : tintAttr != 0 ? AH.getCurrentThemeAttrColor(context, tintAttr) : 0);
	}

	/** names of the monochrome icons, which are meant to be tinted */
	public static boolean isDrawableNameTintable(String name) {
		// The name must not be null.
		return name.startsWith("ic_");
	}

	/** a color from hue (degrees), saturation and intensity (0..1), by the HSI model */
	public static int getColorForHSI(float h, float s, float i) {
		// Wraps the hue into [0, 360), so -30 becomes 330.
		h = ((h % 360) + 360) % 360;
		// 0 for hues up to 120, 1 up to 240 and 2 above that.
		int sector = (int) (h / 120);
		double rad = Math.toRadians(h - sector * 120);
		// In each 120-degree sector one channel is i(1-s), the next follows the hue and the third
		// makes up the sum 3i.
		double low = i * (1 - s), high = i * (1 + s * Math.cos(rad) / Math.cos(Math.PI / 3 - rad)), mid = 3 * i - low - high;
		// With h 0, s 1 and i 1/3: low is 0, high is 1/3 × (1 + 1/0.5) = 1 and mid is 0, which
		// gives pure red.
		double[] rgb = sector == 0 ? new double[]{high, mid, low} : sector == 1 ? new double[]{low, high, mid} : new double[]{mid, low, high};
		return Color.rgb(_channel(rgb[0]), _channel(rgb[1]), _channel(rgb[2]));
	}

	private static int _channel(double v) {
		// Clamped because high can exceed 1: with i 1 and s 1, high is 3, which still becomes 255.
		return (int) Math.round(255 * Math.max(0, Math.min(1, v)));
	}
}
