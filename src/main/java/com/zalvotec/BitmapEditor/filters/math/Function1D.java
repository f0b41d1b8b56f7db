/*
 * Declares a float function of one argument, computed by evaluate(in).
 */
package com.zalvotec.BitmapEditor.filters.math;

/**
 * f(x)
 *
 */

public interface Function1D {

    float evaluate(float in);
}
