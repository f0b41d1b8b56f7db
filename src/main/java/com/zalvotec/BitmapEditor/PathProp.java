/*
 * Holds one drawn stroke as a serializable unit: its path with recorded control points, stroke
 * width, color, and the smooth and erase flags. toString reads the path's control point count, so
 * path must be non-null when it is called.
 */
package com.zalvotec.BitmapEditor;

import java.io.Serializable;

public class PathProp implements Serializable {
	private static final long serialVersionUID = 8157786427014971846L;
	public SerializablePath path;
	public float strokeWidth;
	public int color;
	public boolean	smooth,
			erase;

	public PathProp(SerializablePath path, float strokeWidth, int color, boolean smooth, boolean erase) {
		this.path = path;
		this.strokeWidth = strokeWidth;
		this.color = color;
		this.smooth = smooth;
		this.erase = erase;
	}

	@Override
	public String toString() {
		String str = "PathProp{";
		str += " path size:" + path.getControlPoints().size() + ",";
		str += " strokeWidth:" + strokeWidth + ",";
		str += " color:" + color + ",";
		str += " erase:" + erase + ",";
		str += " smooth:" + smooth + ")";
		str += "}";
		return str;
	}
}
