/*
 * Describes an image region with its origin at 0,0 whose pixels live in one DataBuffer of width *
 * height ints, held in RAM or VM according to what DataBuffer can allocate. A single-band
 * SampleModel created with the raster's width and height maps coordinates to buffer positions. The
 * pixel and data-element methods pass the request to it along with the buffer, and most of them
 * first subtract the sample-model translation.
 */
package com.zalvotec.classes.java.awt.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.utils.MemoryTrimmer;
import com.zalvotec.classes.java.awt.Rectangle;

import java.io.File;
import java.io.IOException;

public class Raster
{
  protected SampleModel sampleModel;
  protected DataBuffer dataBuffer;
  protected int minX;
  protected int minY;
  protected int width;
  protected int height;
  /**
   * Both translations stay 0 in this class, so subtracting them leaves coordinates unchanged.
   */
  protected int sampleModelTranslateX = 0;
  protected int sampleModelTranslateY = 0;
  protected Raster parent;
  protected int numDataElements;
  protected int numBands;
  ProgressEvents event;
  private String TAG = "Raster";

  /**
   * On OutOfMemoryError it runs the registered trim hook once and retries; with no hook the error
   * propagates. E.g. 2000x1500 asks for 3,000,000 ints, which is 12,000,000 bytes.
   */
  public Raster(int width, int height, File file, boolean forceVM, ProgressEvents event)
  throws IOException
  {
    if (event == null) throw new IllegalArgumentException("ERROR: event is null");
    this.event = event;
    this.minX = 0;
    this.minY = 0;
    this.width = width;
    this.height = height;
    try {
      this.dataBuffer = new DataBuffer(width * height, file, forceVM, event);
    }
    catch (OutOfMemoryError e) {
      if (MemoryTrimmer.onTrimMemory == null) throw e;
      MemoryTrimmer.onTrimMemory.run();
      this.dataBuffer = new DataBuffer(width * height, file, forceVM, event);
    }

    int[] bandOffsets = { 0 };
    // Single band at offset 0; the 3 matches DataBuffer.TYPE_INT.
    this.sampleModel = new SampleModel(3, width, height, 1, width, bandOffsets, event);
  }

  public Raster(int width, int height, ProgressEvents event)
  throws IOException
  {
    // No source file, and VM is not forced.
    this(width, height, null, false, event);
  }

  public DataBuffer getDataBuffer()
  {
    return this.dataBuffer;
  }

  public void setPixels(int minX, int minY, int width, int height, int[] pix)
  {
    this.sampleModel.setPixels(minX - this.sampleModelTranslateX, minY - this.sampleModelTranslateY, width, height, pix, this.dataBuffer);
  }

  public int[] getPixels(int minX, int minY, int width, int height, int[] pix)
  {
    return this.sampleModel.getPixels(minX - this.sampleModelTranslateX, minY - this.sampleModelTranslateY, width, height, pix, this.dataBuffer);
  }

  public void setDataElements(int minX, int minY, int width, int height, int[] pix)
  {
    this.sampleModel.setDataElements(minX - this.sampleModelTranslateX, minY - this.sampleModelTranslateY, width, height, pix, this.dataBuffer);
  }

  public int[] getDataElements(int minX, int minY, int width, int height, int[] data)
  {
    // Unlike the other accessors, it passes coordinates without subtracting the translation, which
    // gives the same result while the translation is 0.
    return this.sampleModel.getDataElements(minX, minY, width, height, data, this.dataBuffer);
  }

  public int getDataElements(int x, int y, Object outData)
  {
    return this.sampleModel.getDataElements(x - this.sampleModelTranslateX, y - this.sampleModelTranslateY, outData, this.dataBuffer);
  }

  public final int getMinX()
  {
    return this.minX;
  }

  public final int getMinY()
  {
    return this.minY;
  }

  public final int getWidth()
  {
    return this.width;
  }

  public final int getHeight()
  {
    return this.height;
  }

  public Rectangle getBounds()
  {
    // Builds a new Rectangle on every call, so changing it does not affect the raster.
    return new Rectangle(this.minX, this.minY, this.width, this.height);
  }
}
