/*
 * Treats a color as black only when it exactly equals opaque black.
 */
package com.zalvotec.BitmapEditor.filters.math;

public class BlackFunction implements BinaryFunction {
    @Override
    public boolean isBlack(int rgb) {
        // Exact match, so near-black 0xFF000001 and transparent 0x00000000 both return false.
        return rgb == 0xFF_00_00_00;
    }
}
