package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvotec.helpers.Str;

/**
 * Object helper
 */
public class OH {

	/**
	 * hashCode() value for which identity() returns an empty string
	 */
	public static final int HIDDEN_IDENTITY = -511491503;

    /* hash - for hashCode() */

	public static int hash(@Nullable String s) { return s != null ? s.hashCode() : 0; }
	/**
	 * Allows proper hashing of a float
	 */
	public static int hash(float f) { return Float.floatToIntBits(f); }
	public static int hash(boolean b) { return Boolean.valueOf(b).hashCode(); }
	public static int hash(int i) {
		return i;
	}
	public static int hash(@Nullable Rect r) {
		if(r == null) return 0;
		// Same seed and multiplier as hash(int...), so hash(r) equals hash(r.left, r.top, r.right,
		// r.bottom).
		int result = 31 + r.left;
		result = 31 * result + r.top;
		result = 31 * result + r.right;
		result = 31 * result + r.bottom;
		return result;
	}
	public static int hash(@Nullable RectF r) {
		if(r == null) return 0;
		// floatToIntBits hashes 0f and -0f differently and gives every NaN the same value,
		// matching Float.equals().
		int result = 31 + Float.floatToIntBits(r.left);
		result = 31 * result + Float.floatToIntBits(r.top);
		result = 31 * result + Float.floatToIntBits(r.right);
		result = 31 * result + Float.floatToIntBits(r.bottom);
		return result;
	}
	/**
	 * Same value as the varargs form with two values. Example: hash(1, 2) = 31 * (31 + 1) + 2 =
	 * 994.
	 */
	public static int hash(int x, int y) {
		int result = 31 + x;
		result = 31 * result + y;
		return result;
	}
	public static int hash(@NonNull int ... xx) {
		int result = 1;
		// An empty array returns 1, not 0.
		for(int x : xx) {
			result = 31 * result + x;
		}
		return result;
	}
	public static int hash(int x, int y, int z) {
		int result = 31 + x;
		result = 31 * result + y;
		result = 31 * result + z;
		return result;
	}
	@Deprecated
	public static int hash(@Nullable Object[] xx) {
		if(xx == null) return 0;
		int result = 1;
		for(Object x : xx) {
			result = 31 * result + (x == null ? 0 : x.hashCode());
		}
		return result;
	}

	/**
	 * Builds a debug representation of o: class name, identity and the String.format() message
	 */
	public static String format(@Nullable Object o, @Nullable String format, @NonNull Object... args) {
		return format(o, false, format, args);
	}
	public static String format(@Nullable Object o, boolean addHashCode, @Nullable String format, @NonNull Object... args) {
		String className = _getClassRepresentativeName(o);
		String exact = identity(o, addHashCode);
		String message = Str.isEmpty(format) ? "" : " " + Str.format(format, args);
		return "{" + className + exact + message + "}";
	}

	public static String identity(@Nullable Object o) {
		return identity(o, false);
	}
	/**
	 * Converts the hashCode() and identityHashCode() into a String representative for the object exact
	 */
	public static String identity(@Nullable Object o, boolean addHashCode) {
		// For null both values are 0, since System.identityHashCode(null) is 0, so null prints
		// "@00000000".
		int hashCode = o != null ? o.hashCode() : 0;
		int identityHashCode = System.identityHashCode(o);
		// check if hashCode needs to be shown
		if(hashCode == HIDDEN_IDENTITY)
			return "";
		// check if this obj has hashCode not set - show the address of the object instead
		if(hashCode == identityHashCode)
			return "@" + intHex(identityHashCode);
		// get address
		String address = "";
		if(addHashCode)
			address = "@" + intHex(identityHashCode);
		// add hash code
		String hashCodeRepresentative;
		// Small non-negative codes print in decimal. Example: 42 gives "#42" and -1 gives
		// "#0xFFFFFFFF".
		if(hashCode >= 0 && hashCode <= 0xFFFF)
			hashCodeRepresentative = "#" + hashCode;
		else
			hashCodeRepresentative = "#0x" + intHex(hashCode);
		// return
		return address + hashCodeRepresentative;
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		if(a == null)
			return b == null;
		else
			return a.equals(b);
	}

	/**
	 * Utility function used to create a readable representation of a String for debugging purposes
	 * (converts newline to \n and adds surrounding quotes)
	 */
	public static String export(@Nullable String text) {
		if(text == null) return "null";
		// Only CR and LF are escaped. Quotes and backslashes inside text are left as they are.
		return "\"" + text.replace("\r", "\\r").replace("\n", "\\n") + "\"";
	}

	public static String intHex(int i) {
		return Str.format("%08x", i).toUpperCase();
	}

	protected static String _getClassRepresentativeName(@Nullable Object o) {
		if(o == null) return "??";
		Class c = o.getClass();
		// Nested classes keep their outer class name. Example: "a.b.Outer$Inner" gives
		// "Outer$Inner", where getSimpleName() would give "Inner".
		int anParentDollarPosition = c.getName().indexOf('$');
		if(anParentDollarPosition != -1) {
			int anParentDotPosition = c.getName().lastIndexOf('.', anParentDollarPosition);
			return c.getName().substring(anParentDotPosition + 1);
		} else {
			return c.getSimpleName();
		}
	}

}
