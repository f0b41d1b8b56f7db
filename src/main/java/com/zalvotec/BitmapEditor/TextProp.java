/*
 * Holds the settings for one text element: its target rectangle, the string, font name, color,
 * size, style flags, a Gravity alignment, autofit, line spacing and drop shadow. The field
 * initializers act as defaults, but the only constructor takes every field and overwrites them
 * all. No method reads or changes the values beyond toString.
 */
package com.zalvotec.BitmapEditor;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;

public class TextProp {

	public Rect lTextRect = null;
	public String text = null;
	public String fontName = null;
	public int color = Color.BLACK;
	public float size = 11;
	public boolean bold = false,
			italic = false,
			strikethru = false,
			underline = false;
	/**
	 * Holds a Gravity constant; left alignment is the default.
	 */
	public int alignment = Gravity.LEFT;

	public boolean autofit = false;		//fit text into rectangle
	public float lineSpacing = 0f;

	public boolean shadowCast = false;
	public float shadowRadius = 0.01f;
	public float shadowOffsetX = 0.1f;
	public float shadowOffsetY = 0.1f;
	public int shadowColor = Color.BLACK;

	public TextProp(Rect lTextRect, String text, String fontName, int color, float size, boolean bold, boolean italic, boolean strikethru, boolean underline, int alignment, boolean autofit, float lineSpacing, boolean shadowCast, float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor) {
		this.lTextRect = lTextRect;
		this.text = text;
		this.fontName = fontName;
		this.color = color;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.strikethru = strikethru;
		this.underline = underline;
		this.alignment = alignment;
		this.autofit = autofit;
		this.lineSpacing = lineSpacing;
		this.shadowCast = shadowCast;
		this.shadowRadius = shadowRadius;
		this.shadowOffsetX = shadowOffsetX;
		this.shadowOffsetY = shadowOffsetY;
		this.shadowColor = shadowColor;
	}

	@Override
	public String toString() {
		String str = "{";
		// Only text, font, color, size, bold and italic are printed; the rest of the fields are
		// left out.
		str += "text:\"" + F.shrink(text, 10) + "\";";
		str += "font:\"" + fontName + "\";";
		str += "color:" + F.hexColor(color) + ";";
		str += "size:" + size + ";";
		str += "bold:" + bold + ";";
		str += "italic:" + italic + ";";
		str += "}";
		return str;
	}
}
