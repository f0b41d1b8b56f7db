/*
 * Abstract point with double coordinates. The nested Double subclass keeps them in public fields,
 * which getX, getY and setLocation read and write directly.
 */
package com.zalvotec.classes.java.awt.geom;

public abstract class Point2D {
    public abstract double getX();
    public abstract double getY();
    public abstract void setLocation(double x, double y);

    public static class Double extends Point2D {
        public double x;
        public double y;

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public void setLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
