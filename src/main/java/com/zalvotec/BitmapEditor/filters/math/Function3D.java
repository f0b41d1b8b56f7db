package com.zalvotec.BitmapEditor.filters.math;

/**
 * f(x, y, z)
 *
 */

public interface Function3D {

    /**
     * Evaluates at point (x, y, z); the interface fixes no coordinate range.
     */
    float evaluate(float x, float y, float z);

}
