/*
 * Minimal drawing context that is bound to one Image when built and never rebound.
 */
package com.zalvotec.classes.java.awt;

/**
 * Drawing context of an image; it only holds its target.
 */
public class Graphics2D {
    protected final Image image;

    public Graphics2D(Image image) {
        this.image = image;
    }
}
