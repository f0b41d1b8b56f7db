/*
 * Abstract image type. Subclasses report their width and height, each call taking an
 * ImageObserver, and hand out an ImageProducer for their pixels.
 */
package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.ImageObserver;
import com.zalvotec.classes.java.awt.image.ImageProducer;

/**
 * Base type of BufferedImage.
 */
public abstract class Image {
    public abstract int getWidth(ImageObserver observer);
    public abstract int getHeight(ImageObserver observer);
    public abstract ImageProducer getSource();
}
