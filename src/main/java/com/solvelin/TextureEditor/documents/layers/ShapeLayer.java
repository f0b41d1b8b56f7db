/*
 * A resizable layer that draws a rectangle, ellipse or line with android.graphics. All its
 * settings (shape, size, colors, stroke, corner radius, arc angles and line direction) live in the
 * State, so history steps capture them. EditableLayer draws _drawOn into a bitmap texture and
 * reuses it until width, height or _contentHash change, which is why every drawn setting is part
 * of the hash. ShapeTool is the tool that edits it.
 */
package com.solvelin.TextureEditor.documents.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.ShapeTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.helper.OH;

/** A rectangle (with rounded corners), an ellipse (or pie) or a line, filled and stroked inside the layer's bounds */
public class ShapeLayer extends EditableLayer<ShapeLayer.State> {
	private static final long serialVersionUID = -2141369989821881620L;

	/**
	 * The ordinal goes into _contentHash, so reordering the constants changes the hashes.
	 */
	public enum Shape {
		RECTANGLE, ELLIPSE, LINE
	}

	public ShapeLayer(int width, int height, @NonNull Shape shape) {
		this(new State());
		state.width = width;
		state.height = height;
		state.shape = shape;
	}

	private ShapeLayer(@NonNull State state) {
		super(state);
	}

	@NonNull
	public Shape getShape() {
		return state.shape;
	}

	public void setShape(@NonNull Shape shape) {
		state.shape = shape;
	}

	@ColorInt
	public int getFillColor() {
		return state.fillColor;
	}

	public void setFillColor(@ColorInt int color) {
		state.fillColor = color;
	}

	@ColorInt
	public int getStrokeColor() {
		return state.strokeColor;
	}

	public void setStrokeColor(@ColorInt int color) {
		state.strokeColor = color;
	}

	public float getStrokeSize() {
		return state.strokeSize;
	}

	public void setStrokeSize(float size) {
		state.strokeSize = size;
	}

	/** Corner radius of a rectangle, in pixels */
	public float getRectangleRoundnessSize() {
		return state.roundness;
	}

	public void setRectangleRoundnessSize(float size) {
		state.roundness = size;
	}

	/** In degrees */
	public float getEllipseSweepAngle() {
		return state.sweepDeg;
	}

	public void setEllipseSweepAngleDeg(float degrees) {
		state.sweepDeg = degrees;
	}

	/** In degrees, clockwise from 3 o'clock */
	public float getEllipseStartAngle() {
		return state.startDeg;
	}

	public void setEllipseStartAngleDeg(float degrees) {
		state.startDeg = degrees;
	}

	/** A line goes from bottom-left to top-right if positive, else from top-left to bottom-right */
	public void setLineSlopePositive(boolean positive) {
		state.slopePositive = positive;
	}

	/**
	 * Overrides Layer.setSize, which would throw; this is what lets a shape layer be resized or
	 * have setRect called on it.
	 */
	@Override
	public void setSize(int width, int height) {
		state.width = width;
		state.height = height;
	}

	@Override
	public int getWidth() {
		return state.width;
	}

	@Override
	public int getHeight() {
		return state.height;
	}

	@NonNull
	@Override
	public Tool.Info<?> getEditToolInfo() {
		return ShapeTool.getNewInfo();
	}

	@Override
	protected void _drawOn(@NonNull Canvas canvas) {
		State s = state;
		// The rectangle is inset by half the stroke so a stroke centred on its edge stays inside
		// the bitmap: width 100 and stroke 10 give 5..95, and the stroke then covers 0..100.
		float hs = s.strokeSize / 2;
		RectF r = new RectF(hs, hs, s.width - hs, s.height - hs);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(s.fillColor);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(s.strokeSize);
		stroke.setColor(s.strokeColor);
		// Android draws a stroke of width 0 as a hairline, so the outline is only drawn when
		// strokeSize is positive.
		boolean stroked = s.strokeSize > 0;
		switch (s.shape) {
			case RECTANGLE:
				// The fill is drawn first so the stroke lies over its edge.
				canvas.drawRoundRect(r, s.roundness, s.roundness, fill);
				if (stroked)
					canvas.drawRoundRect(r, s.roundness, s.roundness, stroke);
				break;
			case ELLIPSE:
				// With |sweepDeg| >= 360 a full oval is drawn; otherwise useCenter true closes the
				// arc to the centre as a pie, e.g. start 0 and sweep 90 gives the quarter from 3
				// to 6 o'clock.
				boolean whole = Math.abs(s.sweepDeg) >= 360;
				if (whole)
					canvas.drawOval(r, fill);
				else
					canvas.drawArc(r, s.startDeg, s.sweepDeg, true, fill);
				if (stroked && whole)
					canvas.drawOval(r, stroke);
				else if (stroked)
					canvas.drawArc(r, s.startDeg, s.sweepDeg, true, stroke);
				break;
			case LINE:
				// A line uses only the stroke paint and doesn't check stroked; the fill color has
				// no effect on it.
				if (s.slopePositive)
					canvas.drawLine(r.left, r.bottom, r.right, r.top, stroke);
				else
					canvas.drawLine(r.left, r.top, r.right, r.bottom, stroke);
				break;
		}
	}

	@NonNull
	@Override
	public ShapeLayer duplicate(boolean deep) {
		return _copyFiltersTo(new ShapeLayer((State) state.duplicate(deep, null)));
	}

	public static class State extends Layer.State {
		private static final long serialVersionUID = 5796523832749688628L;

		@NonNull
		public Shape shape = Shape.RECTANGLE;
		public int width, height;
		@ColorInt
		public int fillColor = 0xff2196f3, strokeColor = Color.BLACK;
		public float strokeSize = 0, roundness = 0, sweepDeg = 360, startDeg = 0;
		public boolean slopePositive;

		@Override
		protected int _contentHash() {
			// Width and height are left out, because the hash's users add them; location is left
			// out because it doesn't change the drawn bitmap.
			return OH.hash(new int[]{shape.ordinal(), fillColor, strokeColor, OH.hash(strokeSize), OH.hash(roundness),
					OH.hash(sweepDeg), OH.hash(startDeg), OH.hash(slopePositive)});
		}
	}
}
