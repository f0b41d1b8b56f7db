/*
 * String helpers that accept null. All the join overloads end in the Iterable version, which
 * appends each item with StringBuilder.append, so a null item prints as "null". Formatting and
 * capitalising use the English locale so that the output does not depend on the device language.
 */
package com.zalvotec.helpers;

import java.util.Arrays;
import java.util.Locale;

public final class Str
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** True for null, empty or blank text. */
	public static boolean isWhitespace(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** The items' String.valueOf joined by sep; null for a null collection. */
	public static String join(String sep, Iterable<?> items)
	{
		return join(sep, items, "", "");
	}

	public static String join(String sep, Object... items)
	{
		return join(sep, items, "", "");
	}

	public static String join(String sep, Object[] items, String prefix, String suffix)
	{
		// A null array gives null rather than an empty string.
		return items == null ? null : join(sep, Arrays.asList(items), prefix, suffix);
	}

	public static String join(String sep, Iterable<?> items, String prefix, String suffix)
	{
		if(items == null)
			return null;
		// The prefix and suffix are added even when there are no items, so an empty list with "["
		// and "]" gives "[]".
		StringBuilder sb = new StringBuilder(prefix);
		boolean first = true;
		for(Object item : items)
		{
			if(!first)
				sb.append(sep);
			sb.append(item);
			first = false;
		}
		return sb.append(suffix).toString();
	}

	/** s without the leading prefix, or s unchanged when it does not start with it. */
	public static String cutPrefix(String prefix, String s)
	{
		return s != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/** s without the trailing suffix, or s unchanged when it does not end with it. */
	public static String cutSuffix(String s, String suffix)
	{
		return s != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	public static String format(String format, Object... args)
	{
		// A fixed locale keeps the decimal point a '.', so %.1f of 1.5 gives "1.5" and not "1,5".
		return String.format(Locale.ENGLISH, format, args);
	}

	public static String capitalize(String s)
	{
		// Only the first char is uppercased, and the English rules apply whatever the device
		// language is.
		return isEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
	}

	/** The file name of a path without its last extension ("a/b.c.png" gives "b.c"). */
	public static String getFileNameNoExt(String path)
	{
		// lastIndexOf gives -1 when there is no '/', so adding 1 takes the whole path.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that only starts with a dot: ".nomedia" stays ".nomedia", while
		// "a." gives "a".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** "45%" of a known maximum, or the bare count when the maximum is unknown (<= 0). */
	public static String progress(int progress, int max)
	{
		// Computed as a long so that 100 * progress cannot overflow an int. 45 of 100 gives "45%",
		// and 1 of 3 gives "33%" because the division truncates.
		return max > 0 ? (int) (100L * progress / max) + "%" : String.valueOf(progress);
	}
}
