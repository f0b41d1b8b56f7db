/*
 * Offers stateless numeric helpers: angle conversion, decimal rounding, ulp-based float
 * comparison, lenient parsing, clamping, linear interpolation and floors to a power of a base. The
 * methods are independent, except that crop forwards to clamp and getBase2ExponentialInt builds on
 * getExponentialFloor, which builds on getExponent.
 */
package com.solvelin.appsupport.helper;

import java.text.NumberFormat;

public class MH
{
    public static float radFromDeg(float deg)
    {
        return (float) (Math.PI * deg / 180d);
    }

    public static double radFromDeg(double deg)
    {
        return Math.PI * deg / 180d;
    }

    public static float degFromRad(float rad)
    {
        return (float) (180 * rad / Math.PI);
    }

    public static double degFromRad(double rad)
    {
        return 180 * rad / Math.PI;
    }

    /**
     * Rounds the double variable to specific decimals
     *
     * @param unrounded
     * @param precision
     * @return rounded double
     */
    public static double round(double unrounded, int precision)
    {
        if (precision < 0)
            throw new IllegalArgumentException();

        // Scales by 10^precision, rounds half up with Math.round, then scales back: round(3.14159,
        // 2) is round(314.159) / 100 = 3.14.
        final double bigFactor = (long) Math.pow(10, precision);
        return Math.round(unrounded * bigFactor) / bigFactor;
    }

    public static boolean almostEqual(float a, float b)
    {
        return almostEqual(a, b, 5);
    }

    /**
     * Counts as equal only when the gap is under eps units in the last place of the operand with
     * the larger ulp. With eps 5 near 1.0f, where one ulp is about 1.19e-7, gaps below about 6e-7
     * pass.
     */
    public static boolean almostEqual(float a, float b, int eps /* precision, too */)
    {
        // Testing exact equality first also covers equal infinities, where the subtraction below
        // would give NaN and fail.
        if (a == b)
            return true;

        // not quite correct: if a or b is 0 and the other is very small,
        // the abs error may still be very large. but fine if you know a,b are "normal"
        return Math.abs(a - b) < eps * Math.max(Math.ulp(a), Math.ulp(b));
    }

    // parse the object's string value as int, or return 0
    public static int getInt(Object iText)
    {
        try
        {
            // String.valueOf turns null into "null", which fails to parse and gives 0 like any
            // other bad input.
            return Integer.parseInt(String.valueOf(iText));
        }
        catch (Throwable e)
        {
            return 0;
        }
    }

    public static int getDecimalsCount(double d)
    {
        // Counts decimals from Double.toString and adjusts for scientific notation: 0.125 gives 3;
        // 1.5E-5 splits into mantissa 1.5 and exponent -5, so 1 - (-5) = 6; 2.0 gives 0 because a
        // lone 0 fraction is ignored.
        String text = Double.toString(Math.abs(d));
        int e = text.indexOf('E');
        int exp = e < 0 ? 0 : Integer.parseInt(text.substring(e + 1));
        String[] parts = (e < 0 ? text : text.substring(0, e)).split("\\.");
        if (parts.length == 1 || parts[1].equals("0"))
        {
            return Math.max(0, -exp);
        }
        return Math.max(0, parts[1].length() - exp);
    }

    public static String numberFormat(double number, int maximumFractionDigits)
    {
        // Follows the default locale's grouping and decimal separator; 1234.567 with 2 digits
        // gives 1,234.57 in an English locale.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(maximumFractionDigits);
        return format.format(number);
    }

    public static String toString(float pVal)
    {
        // Prints whole values without a fraction, so 3.0f gives "3" while 3.5f gives "3.5".
        int intVal = (int) pVal;
        return intVal - pVal == 0 ? String.valueOf(intVal) : String.valueOf(pVal);
    }

    public static String toString(double pVal)
    {
        int intVal = (int) pVal;
        return intVal - pVal == 0 ? String.valueOf(intVal) : String.valueOf(pVal);
    }

    @Deprecated
    public static double crop(double pX, double pMin, double pMax)
    {
        return clamp(pX, pMin, pMax);
    }

    @Deprecated
    public static double getValuePercent(double pVal, double pMin, double pMax)
    {
        // Inverse of getPercentValue: pMin maps to 0 and pMax to 1, so 15 in [10, 20] gives 0.5.
        return (pVal - pMin) / (pMax - pMin);
    }

    @Deprecated
    public static double nanoSec(double pSec)
    {
        return pSec * 1000000000;
    }

    @Deprecated
    public static double getPercentValue(double pPercent, double pMin, double pMax)
    {
        return pMin + pPercent * (pMax - pMin);
    }

    /**
     * @return the largest power of 2 not greater than @p siFactor, as int
     */
    public static int getBase2ExponentialInt(double siFactor)
    {
        return (int)getExponentialFloor(siFactor, 2);
    }

    public static double getExponentialFloor(double factor, double pBase)
    {
        // Floors the base-pBase logarithm and raises pBase back to it: factor 10 in base 2 gives
        // log2 10 ≈ 3.32, floored to 3, so 8.
        return Math.pow(pBase, Math.floor(getExponent(factor, pBase)));
    }

    public static double getExponent(double factor, double pBase)
    {
        // Changes base through natural logs; a factor of 0 gives -Infinity and a negative factor
        // gives NaN from Math.log.
        return Math.log(factor)/Math.log(pBase);
    }

    public static Double parseDouble(CharSequence iText, Double iDef)
    {
        try
        {
            // Any parse failure, including null turned into "null", returns iDef, which may itself
            // be null.
            String text = String.valueOf(iText);
            return Double.parseDouble(text);
        }
        catch (Throwable e)
        {
            return iDef;
        }
    }

    public static int clamp(int aVal, int iMin, int iMax)
    {
        return aVal < iMin ? iMin : (aVal > iMax ? iMax : aVal);
    }

    public static double clamp(double aVal, double iMin, double iMax)
    {
        return aVal < iMin ? iMin : (aVal > iMax ? iMax : aVal);
    }

    public static float clamp(float aVal, float iMin, float iMax)
    {
        return aVal < iMin ? iMin : (aVal > iMax ? iMax : aVal);
    }

    public static boolean containsBit(int a, int b)
    {
        // True only when every bit set in b is also set in a. So b = 0 always passes, a = 6 with b
        // = 2 passes, and a = 6 with b = 3 fails.
        return (a & b) == b;
    }


    public static float mix(float k /* 0 - a, 1 - b */, float a, float b)
    {
        // k outside 0 to 1 extrapolates: mix(2, 10, 20) = 10 + 2 * 10 = 30.
        return a + k * (b - a);
    }

    public static double mix(double k /* 0 - a, 1 - b */, double a, double b)
    {
        return a + k * (b - a);
    }
}
