/*
 * Declares a float function of two arguments, computed by evaluate(x, y).
 */
package com.zalvotec.BitmapEditor.filters.math;

/**
 * f(x, y)
 */

public interface Function2D {

    float evaluate(float x, float y);

}
