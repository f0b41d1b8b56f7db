/*
 * Computes the scale factors that map a w x h size into a maxW x maxH box for each mode, and the
 * scaled size rounded to ints.
 */
package com.solvelin.system;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * How a w x h area is scaled into a maxW x maxH box: FIT keeps the aspect and fits inside, FILL keeps
 * the aspect and covers the box, FORCED and UNSCALED scale each axis on its own.
 */
public enum ScaleMode
{
	FIT, FILL, FORCED, UNSCALED;

	public PointF getRatioXY(float w, float h, float maxW, float maxH)
	{
		// E.g. 200 x 100 into 100 x 100 gives rx 0.5 and ry 1: FIT uses 0.5 (100 x 50), FILL uses
		// 1 (200 x 100), and the other modes keep both (100 x 100).
		float rx = maxW / w, ry = maxH / h;
		if(this == FIT)
			rx = ry = Math.min(rx, ry);
		else if(this == FILL)
			rx = ry = Math.max(rx, ry);
		return new PointF(rx, ry);
	}

	/** The single ratio of FIT or FILL. */
	public float getRatio(float w, float h, float maxW, float maxH)
	{
		if(this != FIT && this != FILL)
			throw new IllegalStateException("No single ratio for " + this);
		return getRatioXY(w, h, maxW, maxH).x;
	}

	public Point getScaledRounded(int w, int h, int maxW, int maxH)
	{
		PointF r = getRatioXY(w, h, maxW, maxH);
		return new Point(Math.round(w * r.x), Math.round(h * r.y));
	}
}
