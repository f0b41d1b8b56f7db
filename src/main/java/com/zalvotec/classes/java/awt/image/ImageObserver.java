/*
 * Supplies ERROR and ABORT status flags, both equal to 0.
 */
package com.zalvotec.classes.java.awt.image;

public class ImageObserver
{
  public static final int ERROR = 0;
  public static final int ABORT = 0;
}
