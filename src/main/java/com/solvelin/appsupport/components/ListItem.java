/*
 * A TabButton row with a trailing icon and a switch between the theme's text colours and white
 * shadowed text.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * A row of a list of tabs (actions, layers, effects): a TabButton with a small icon after the
 * text and a choice of text style.
 */
public class ListItem extends TabButton {

	/** Normal: the theme's text; Hover: white text with a shadow, readable over any picture */
	public enum Style { Normal, Hover }

	public ListItem(Context context) {
		this(context, null);
	}

	private final ColorStateList normalTextColors;

	public ListItem(Context context, String text) {
		super(context, text);
		// Captured once at construction so that the Normal style can restore these colours later.
		normalTextColors = getTextColors();
	}

	/** a small icon after the text */
	public void setTextIcon(Drawable icon) {
		Drawable[] d = getCompoundDrawables();
		// Keeps the top drawable, puts the icon on the right and clears left and bottom.
		setCompoundDrawablesWithIntrinsicBounds(null, d[1], icon, null);
	}

	public void setStyle(Style style) {
		if (style == Style.Hover) {
			setTextColor(Color.WHITE);
			setShadowLayer(3, 1, 1, Color.BLACK);
		} else {
			setTextColor(normalTextColors);
			// A zero radius removes the shadow layer.
			setShadowLayer(0, 0, 0, 0);
		}
	}
}
