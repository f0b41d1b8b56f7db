package com.zalvotec.classes.java.awt.geom;

/**
 * Supertype of Rectangle.
 */
public abstract class Rectangle2D {
}
