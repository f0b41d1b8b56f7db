/*
 * Declares an empty image-producer type that MemoryImageSource extends.
 */
package com.zalvotec.classes.java.awt.image;

public class ImageProducer {}
