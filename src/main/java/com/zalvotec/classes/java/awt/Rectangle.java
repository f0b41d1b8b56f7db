/*
 * Integer rectangle given by its top-left corner and its size, all held in public mutable fields.
 */
package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.geom.Rectangle2D;

public class Rectangle extends Rectangle2D {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Unlike java.awt, returns null (not an empty rectangle) when the two do not overlap.
     */
    public Rectangle intersection(Rectangle r) {
        int x1 = Math.max(x, r.x);
        int y1 = Math.max(y, r.y);
        // Right and bottom edges are exclusive, because x + width is the first column past the
        // rectangle.
        int x2 = Math.min(x + width, r.x + r.width);
        int y2 = Math.min(y + height, r.y + r.height);
        // Touching edges count as no overlap. With x = 0, width = 10 and r.x = 10, both x1 and x2
        // are 10, and 10 <= 10 returns null.
        if (x2 <= x1 || y2 <= y1) return null;
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }
}
