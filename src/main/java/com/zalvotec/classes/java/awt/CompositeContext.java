/*
 * Per-blend object: compose does the pixel work on rasters, and dispose ends the context's use.
 */
package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.Raster;

public interface CompositeContext {
    /**
     * Blends src over dstIn into dstOut; all three have the same size.
     */
    public void compose(Raster src, Raster dstIn, Raster dstOut);
    public void dispose();
}
