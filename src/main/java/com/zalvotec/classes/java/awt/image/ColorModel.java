/*
 * One shared stateless instance that getRGBdefault returns to every caller, so == comparisons
 * hold.
 */
package com.zalvotec.classes.java.awt.image;

/**
 * Every image of the port is ARGB ints, so the default ARGB model is the only one.
 */
public class ColorModel {
    private static final ColorModel RGB_DEFAULT = new ColorModel();

    public static ColorModel getRGBdefault() {
        return RGB_DEFAULT;
    }
}
