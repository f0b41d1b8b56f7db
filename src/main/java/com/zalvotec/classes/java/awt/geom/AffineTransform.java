package com.zalvotec.classes.java.awt.geom;

/**
 * Return type of AffineTransformOp.getTransform only.
 */
public class AffineTransform {
}
