/*
 * Extends Path and records each moveTo, lineTo and single-point quadTo as a ControlPoint. The
 * native geometry can then be rebuilt from the list by replaying it in mapActions. Replay happens
 * after deserialization and when setActions installs a list.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.graphics.Path;

import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Android Path class does not implement java.io.Serializable, so we have to do so custom
 */
public class SerializablePath extends Path implements Serializable {
	private static final long serialVersionUID = -5974912367682897467L;
	/**
	 * The copy-on-write list gives iterations a stable snapshot while new points are being added.
	 */
	private CopyOnWriteArrayList<ControlPoint> controlPoints = new CopyOnWriteArrayList<ControlPoint>();

	public SerializablePath() {
		super();
	}

	public SerializablePath(SerializablePath src) {
		// Copies the geometry and the recorded points.
		super(src);
		// Only references are copied, so both paths share the same ControlPoint objects and a
		// withType call on one shows in the other.
		if(src != null) controlPoints.addAll(src.controlPoints);
	}

	public List<ControlPoint> getControlPoints() {
		return controlPoints;
	}

	public void setActions(CopyOnWriteArrayList<ControlPoint> actions) {
		// The caller's list is adopted as is and replayed onto the current geometry; the path is
		// not reset first.
		controlPoints = actions;
		mapActions();
	}

	/**
	 * Path is not Serializable, so its no-arg constructor runs on deserialization and the geometry
	 * starts empty until mapActions replays the points.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		mapActions();
	}

	@Override
	public void moveTo(float x, float y) {
		controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.MOVE_TO));
		super.moveTo(x, y);
	}

	@Override
	public void lineTo(float x, float y) {
		controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.LINE_TO));
		super.lineTo(x, y);
	}

	/**
	 * The previous point is the control and the midpoint is the end. From (0,0), quadTo(10,4)
	 * draws quadTo(0,0,5,2) but records the raw point (10,4). With no points yet, it falls back to
	 * lineTo.
	 */
	public void quadTo(float x, float y) {
		if(controlPoints.size() == 0) {
			lineTo(x, y);
		} else {
			ControlPoint lastCP = controlPoints.get(controlPoints.size() - 1);
			controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.QUAD_TO));
			_quadTo(x, y, lastCP.x, lastCP.y);
		}
	}

	private void mapActions() {
		for(int i = 0; i < controlPoints.size(); i++) {
			ControlPoint cp = controlPoints.get(i);
			if(cp.type.equals(ControlPoint.Type.MOVE_TO)) super.moveTo(cp.x, cp.y);
			else if(cp.type.equals(ControlPoint.Type.LINE_TO)) super.lineTo(cp.x, cp.y);
			else if(cp.type.equals(ControlPoint.Type.QUAD_TO)) {
				// A QUAD_TO entry always needs the one before it; quadTo guarantees this by
				// recording the first point as LINE_TO.
				ControlPoint lastCP = controlPoints.get(i - 1);
				_quadTo(cp.x, cp.y, lastCP.x, lastCP.y);
			}
		}
	}

	protected void _quadTo(float x, float y, float lx, float ly) {
		super.quadTo(lx, ly, (x + lx) / 2, (y + ly) / 2);
	}

	@Override
	public String toString() {
		return "{Path " + Str.join(" ", controlPoints) + "}";
	}

	public static class ControlPoint implements Serializable {
		private static final long serialVersionUID = -7198142191254133295L;
		public enum Type {
			LINE_TO, MOVE_TO, QUAD_TO
		}
		public float x, y;
		public Type type;

		public ControlPoint(float x, float y, Type type) {
			this.x = x;
			this.y = y;
			this.type = type;
		}

		public ControlPoint withType(Type t) {
			// Changes this instance in place and returns it for chaining.
			type = t;
			return this;
		}

		@Override
		@SuppressLint("DefaultLocale")
		public String toString() {
			// Move points print with no prefix, line points with "-" and quad points with "^", as
			// in "-(1.50, 2.00)".
			return String.format("%s(%.2f, %.2f)",
				(type == ControlPoint.Type.LINE_TO) ? "-" : (type == Type.QUAD_TO) ? "^" : "",
				x, y)
			;
		}
	}
}
