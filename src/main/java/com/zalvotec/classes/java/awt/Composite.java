/*
 * Interface that makes a CompositeContext from a source and a destination color model and
 * rendering hints.
 */
package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.ColorModel;

public interface Composite {
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints);
}
