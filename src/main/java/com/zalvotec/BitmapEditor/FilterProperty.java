/*
 * Describes one adjustable filter parameter: its name, Type, numeric range, list choices, icon and
 * tint. Constructors that take no icon pick one from the type. stringify turns a raw value into
 * display text according to the type, using _asInt and _asFloat to accept Integer, Float or any
 * value whose string form parses as a number.
 */
package com.zalvotec.BitmapEditor;

import java.util.Locale;

public class FilterProperty {
	public String name = "";
	public double min, max;
	public Type type = Type.INT;
	public String listValues = ""; //if LIST, what to show, separated by comma
	public int icon;
	public int tint = 0;
	
	public static boolean isTruthy(String s) {
		// Example: null, "", "0" and "false" are false; "1", "true" and "yes" are true. The check
		// is case-sensitive, so "False" is true.
		return s != null && s.length() > 0 && !s.equals("0") && !s.equals("false");
	}

	//used when min and max are not specified
	public FilterProperty(String name, Type type) {
		this.name = name;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	
	public FilterProperty(String name, Type type, String listValues) {
		this.name = name;
		this.listValues = listValues;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	
	public FilterProperty(String name, Type type, String listValues, int icon) {
		this.name = name;
		this.listValues = listValues;
		this.type = type;
		this.icon = icon;
	}
	
	public FilterProperty(String name, Type type, double min, double max) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		icon = getDefaultIcon(type);
	}
	
	public FilterProperty(String name, Type type, int icon) {
		this.name = name;
		this.type = type;
		this.icon = icon;
	}
	
	public FilterProperty(String name, Type type, double min, double max, int icon) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		this.icon = icon;
	}
	
	public FilterProperty(String name, Type type, double min, double max, int icon, int tint) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.type = type;
		this.icon = icon;
		this.tint = tint;
	}
	
	/**
	 * INT and any other type not listed fall through to the exposure icon.
	 */
	protected int getDefaultIcon(Type type) {
		return type == Type.ANGLE ? R.drawable.ic_rotate_left_black_24dp :
			type == Type.BOOL ? R.drawable.ic_check_box_black_24dp:
			type == Type.COLOR ? R.drawable.ic_format_color_fill_black_24dp:
			type == Type.GEOM_PERC ? R.drawable.ic_swap_horiz_black_24dp:
			type == Type.LIST ? R.drawable.ic_radio_button_checked_black_24dp:
			type == Type.PERC ? R.drawable.ic_swap_horiz_black_24dp:
			type == Type.PIXELS ? R.drawable.ic_filter_center_focus_black_24dp:
			R.drawable.ic_exposure_black_24dp;
	}
	
	public String stringify(Object value) {
		String s;
		if(type == Type.PIXELS)
			s = _asInt(value) + "px";
		else if(type == Type.ANGLE)
			s = _asInt(value) + "°";
		else if(type == Type.PERC) {
			float v = _asFloat(value);
			// Prints F.unmix(min, max, v) as a percentage, followed by the raw value to two
			// decimals.
			s = String.format("%.0f%% (%.2f)", F.unmix(min, max, v) * 100, v);
		}
		else if(type == Type.GEOM_PERC) {
			float v = _asFloat(value);
			// Example: 0.25 is shown as "25% (0.25)".
			s = String.format("%.0f%% (%.2f)", 100 * v, v);
		}
		else if(type == Type.BOOL) {
			// The value is turned into a string before the truthiness test, so Boolean true gives
			// "true", and Integer 0 gives "false".
			s = "" + isTruthy("" + value);
		}
		else if(type == Type.COLOR)
			s = F.hexColor(_asInt(value));
		else if(type == Type.LIST) {
			int v = _asInt(value);
			String[] list = listValues.split(",");
			// Example: listValues "a,b,c" with value 1 gives "b (1)"; value 5 gives "?? (5)".
			s = String.format("%s (%d)", v < list.length ? list[v] : "??", v);
		}
		else
			s = String.valueOf(value);
		return s;
	}
	
	protected int _asInt(Object value) {
		// Floats are truncated toward zero; other values are parsed from their string form, so
		// "3.7" gives 3 and non-numeric text throws NumberFormatException.
		return (value instanceof Integer) ? (int) value : 
		(value instanceof Float) ? (int) (float) (Float) value :
			(int) Float.valueOf("" + value).floatValue();
	}
	
	protected float _asFloat(Object value) {
		return (value instanceof Float) ? (float) (Float) value :
			Float.valueOf("" + value).floatValue();
	}

	public static enum Type {
		INT, //int
		PIXELS, //pixel value
		ANGLE, //angle in deg
		PERC, //percentage
		GEOM_PERC, //percentage - geometry
		BOOL,
		COLOR,
		LIST
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "{FilterProperty %s %s (%.2f, %.2f)}", type, name, min, max);
	}
	
}
