/*
 * Declares a yes/no test on one packed color int, answered by isBlack.
 */
package com.zalvotec.BitmapEditor.filters.math;

/** f(r,g,b) -> true/false */
public interface BinaryFunction {
    boolean isBlack(int rgb);
}
