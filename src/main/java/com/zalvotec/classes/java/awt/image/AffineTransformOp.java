/*
 * Declares an affine-transform image operation whose transform accessor returns null.
 */
package com.zalvotec.classes.java.awt.image;

import com.zalvotec.classes.java.awt.geom.AffineTransform;

public class AffineTransformOp {
	public AffineTransform getTransform() {return null;}
}
