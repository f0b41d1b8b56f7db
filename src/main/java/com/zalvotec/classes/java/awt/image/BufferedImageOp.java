/*
 * Contract for image filters: filter turns a source BufferedImage into a destination, alongside
 * helpers for compatible destinations, output bounds, point mapping and rendering hints.
 */
package com.zalvotec.classes.java.awt.image;

import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.geom.Point2D;
import com.zalvotec.classes.java.awt.geom.Rectangle2D;

import java.io.IOException;

public interface BufferedImageOp {
    public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel drcm) throws IOException ;
    /**
     * drawImage calls this with a null destination and uses the returned image.
     */
    public BufferedImage filter(BufferedImage src, BufferedImage bi) throws IOException;
    public Rectangle2D getBounds2D(BufferedImage src);
    public Point2D getPoint2D(Point2D srcPt, Point2D dstPt);
    public RenderingHints getRenderingHints();
}
