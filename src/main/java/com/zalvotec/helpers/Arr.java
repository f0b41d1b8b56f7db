/*
 * Generic array helper. concat copies a into a longer array of a's runtime type, then appends b.
 */
package com.zalvotec.helpers;

import java.util.Arrays;

public final class Arr
{
	/** A new array holding the items of a followed by those of b. */
	public static <T> T[] concat(T[] a, T[] b)
	{
		T[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
