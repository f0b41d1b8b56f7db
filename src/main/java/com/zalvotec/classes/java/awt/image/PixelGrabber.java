/*
 * Exposes a pixel-grabber API that takes an Image or an ImageProducer plus a region, a target
 * array, an offset and a scan size.
 */
package com.zalvotec.classes.java.awt.image;

import com.zalvotec.classes.java.awt.Image;

public class PixelGrabber
{
  public PixelGrabber(Image image, int x, int y, int w, int h, Object pixels, int offset, int scansize)
  {
  }

  public PixelGrabber(ImageProducer ip, int x, int y, int w, int h, Object pixels, int offset, int scansize) {}

  public void grabPixels()
  {
  }

  /**
   * Always returns 0, which equals both ImageObserver.ERROR and ImageObserver.ABORT.
   */
  public int status()
  {
    return 0;
  }

  public int[] getPixels() {
    return null;
  }

  public int getWidth() {
    return 0;
  }

  public int getHeight() {
    return 0;
  }
}
