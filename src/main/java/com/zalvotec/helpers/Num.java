/*
 * Numeric helpers. The clamp and round variants hand off to MH, and the others compute directly.
 */
package com.zalvotec.helpers;

import com.solvelin.appsupport.helper.MH;

public final class Num
{
	public static int clamp(int value, int min, int max)
	{
		return MH.clamp(value, min, max);
	}

	public static float clamp(float value, float min, float max)
	{
		return MH.clamp(value, min, max);
	}

	/** True when value lies within eps of target. */
	public static boolean isWithin(float value, float target, float eps)
	{
		// Inclusive, so a difference of exactly eps counts as within.
		return Math.abs(value - target) <= eps;
	}

	/** Modulo with a result in 0..m-1 for positive m, also for negative a (-90 mod 360 = 270). */
	public static int mod(int a, int m)
	{
		// Java's % keeps the sign of a, so -90 % 360 is -90. Adding 360 gives 270, and the final %
		// brings results of m or more back into range: 450 gives 90. An m of 0 throws
		// ArithmeticException.
		return ((a % m) + m) % m;
	}

	public static float round(float value, int decimals)
	{
		return (float) MH.round(value, decimals);
	}
}
