/*
 * Wrappers over the mutating methods of Android's Rect, RectF and PointF, plus plain vector math;
 * each copies its input and applies the platform call to the copy. Conversions from RectF to Rect
 * differ only in rounding: round every edge to nearest, floor every edge, or floor the top-left
 * and ceil the bottom-right.
 */
package com.zalvotec.helpers;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rectangle and vector operations. Each returns a new object and leaves its arguments unchanged.
 */
public final class Geom
{
	/** The overlap of a and b; an empty (0,0,0,0) rectangle, never null, when they do not overlap. */
	public static Rect intersect(Rect a, Rect b)
	{
		Rect r = new Rect(a);
		// Rect.intersect returns false and leaves r as a copy of a when there is no overlap, so it
		// has to be emptied here.
		if(!r.intersect(b))
			r.setEmpty();
		return r;
	}

	public static RectF intersect(RectF a, RectF b)
	{
		RectF r = new RectF(a);
		// Same as for Rect: on no overlap the copy is left unchanged, so it is emptied here.
		if(!r.intersect(b))
			r.setEmpty();
		return r;
	}

	public static Rect round(RectF r)
	{
		// Math.round rounds halves up, so a left edge of 1.5 gives 2 and one of -1.5 gives -1.
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	/** The smallest integer rectangle that holds r. */
	public static Rect roundFit(RectF r)
	{
		// Example: (0.2, 0.2, 3.1, 3.1) gives (0, 0, 4, 4), while round gives (0, 0, 3, 3).
		return new Rect((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.ceil(r.right), (int) Math.ceil(r.bottom));
	}

	public static Rect floor(RectF r)
	{
		// Every edge is floored, so the width can change: (0.6, 0, 1.4, 1) gives (0, 0, 1, 1),
		// which is 1 wide instead of 0.8.
		return new Rect((int) Math.floor(r.left), (int) Math.floor(r.top), (int) Math.floor(r.right), (int) Math.floor(r.bottom));
	}

	public static Rect scaleRounded(RectF r, float scale)
	{
		// Each edge is rounded on its own after scaling, so two rectangles that share an edge
		// still share it after conversion.
		return new Rect(Math.round(r.left * scale), Math.round(r.top * scale), Math.round(r.right * scale), Math.round(r.bottom * scale));
	}

	/** a in the coordinates of b (moved by minus b's top-left). */
	public static Rect relative(Rect a, Rect b)
	{
		// Example: a = (15, 25, 30, 40) relative to b with its top-left at (10, 20) gives (5, 5,
		// 20, 20).
		return offset(a, -b.left, -b.top);
	}

	public static RectF relative(RectF a, RectF b)
	{
		return offset(a, -b.left, -b.top);
	}

	public static int area(Rect r)
	{
		// width() and height() are signed, so a rectangle with exactly one inverted dimension
		// gives a negative area; sort it first.
		return r.width() * r.height();
	}

	public static float area(RectF r)
	{
		return r.width() * r.height();
	}

	/** r with left <= right and top <= bottom. */
	public static Rect sort(Rect r)
	{
		Rect s = new Rect(r);
		s.sort();
		return s;
	}

	public static Rect offset(Rect r, int dx, int dy)
	{
		Rect o = new Rect(r);
		o.offset(dx, dy);
		return o;
	}

	public static RectF offset(RectF r, float dx, float dy)
	{
		RectF o = new RectF(r);
		o.offset(dx, dy);
		return o;
	}

	public static Rect offsetTo(Rect r, int left, int top)
	{
		Rect o = new Rect(r);
		o.offsetTo(left, top);
		return o;
	}

	/** r shrunk by dx, dy on each side; negative values grow it. */
	public static Rect inset(Rect r, int dx, int dy)
	{
		Rect o = new Rect(r);
		o.inset(dx, dy);
		return o;
	}

	public static RectF inset(RectF r, float dx, float dy)
	{
		RectF o = new RectF(r);
		o.inset(dx, dy);
		return o;
	}

	/** Equal edges, or both null. */
	public static boolean equal(RectF a, RectF b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static PointF center(Rect r)
	{
		// The exact centres are floats, so (0, 0, 3, 3) gives (1.5, 1.5), where centerX() would
		// give the int 1.
		return new PointF(r.exactCenterX(), r.exactCenterY());
	}

	public static PointF mapMatrix(PointF p, Matrix m)
	{
		float[] pts = {p.x, p.y};
		// mapPoints rewrites the array in place, so the point that was passed in is not touched.
		m.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	public static PointF add(PointF a, PointF b)
	{
		return new PointF(a.x + b.x, a.y + b.y);
	}

	/** a - b */
	public static PointF substract(PointF a, PointF b)
	{
		return new PointF(a.x - b.x, a.y - b.y);
	}

	public static PointF negate(PointF p)
	{
		return new PointF(-p.x, -p.y);
	}

	public static PointF scale(PointF p, float s)
	{
		return new PointF(p.x * s, p.y * s);
	}

	public static float dot(PointF a, PointF b)
	{
		return a.x * b.x + a.y * b.y;
	}

	public static float length(PointF p)
	{
		// Math.hypot avoids the intermediate overflow of x*x + y*y.
		return (float) Math.hypot(p.x, p.y);
	}

	/** The angle of p from the x axis, in radians. */
	public static float atan2(PointF p)
	{
		// atan2 takes y first and returns a value in -pi..pi; for example (0, 1) gives pi/2.
		return (float) Math.atan2(p.y, p.x);
	}
}
