/*
 * Provides an ImageProducer subtype built from dimensions, pixels, offset, scan size.
 */
package com.zalvotec.classes.java.awt.image;

public class MemoryImageSource
  extends ImageProducer
{
  public MemoryImageSource(int width, int height, int[] data, int offset, int scansize) {}
}
