/*
 * Draws a circular touch handle on the canvas through an ellipse shape filter and lets the user
 * drag it. The position x, y is kept in canvas units, while the radius is in view pixels, so draw
 * divides the radius by the renderer zoom to keep the on-screen size fixed. onTouchEvent hit-tests
 * in view pixels on ACTION_DOWN. It then adds canvas-space deltas on each move and reports them
 * through onDragStart, onDragged and onDragEnd, which subclasses may override. A NaN in
 * anchorLastX is the shared flag meaning no drag is in progress.
 */
package com.solvelin.TextureEditor.tools.drawables;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.CallSuper;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.shapes.EllipseShapeFilter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.renderer.TRenderer;

public class Handle extends TDrawable<FilterProgram> {
	public static final long serialVersionUID = 8212726476088472303L;

	private static int OUTER_COLOR_DRAGGING = 0x8833B5E5, INNER_COLOR_DRAGGING = 0xFF348CE5;
	private static int OUTER_COLOR = 0x4433B5E5, INNER_COLOR          = 0xFF33B5E5;

	protected static final float OUTER_RADIUS_DP  = 16;

	private float x, y, dragX, dragY;
	private float anchorLastX = Float.NaN, anchorLastY;

	private EllipseShapeFilter shapeFilter = new EllipseShapeFilter(INNER_COLOR);
	@FloatRange(from = 0,fromInclusive = false)		private float radius_v;

	public static void setup() {
		// setup overwrites the shared static colors. A handle reads them for its idle fill and
		// stroke when it is constructed, so handles made earlier keep the old idle look until one
		// of their drags ends.
		INNER_COLOR = INNER_COLOR_DRAGGING = 0xFFFFFFFF;
		OUTER_COLOR = OUTER_COLOR_DRAGGING = AH.getCurrentThemeAttrColor(TEApplication.getActiveActivity(), R.attr.colorPrimary);
	}

	// radius is given in view coordinates
	public Handle(@FloatRange float x, @FloatRange float y, @FloatRange(from = 0,fromInclusive = false) float radius) {
		shapeFilter.setStrokeColor(OUTER_COLOR);

		shapeFilter.setStrokeSize(radius * .75f);
		float size = Math.round(radius + radius);
		shapeFilter.setResAlias(0, 0, size, size);

		setLocation(x, y);
		radius_v = radius;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public void draw(@Nullable TRenderer renderer) {
		// Dividing by zoom turns the view-pixel radius into canvas units: at zoom 2 a radius of 16
		// becomes 8, so the quad spans x - 8 to x + 8. With no renderer the radius is used
		// unchanged.
		float radX = radius_v, radY = radius_v;
		if(renderer != null) {
			radX /= renderer.getViewZoomX();
			radY /= renderer.getViewZoomY();
		}

		synchronized (shapeFilter) {
			shapeFilter.setVertexTransform(_createViewMatrix(renderer, x - radX, y - radY, radX + radX, radY + radY));
			shapeFilter.draw();
		}
	}

	public boolean onTouchEvent(Document document, MotionEvent event) {
		final float touchX = event.getX(), touchY = event.getY();
		// These locals shadow the fields x, y and hold the touch in canvas units, while touchX,
		// touchY stay in view pixels for the hit test against radius_v.
		final float x = document.getCanvasX(touchX), y = document.getCanvasY(touchY);

		boolean consumed = false;
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:	{
				float dist = _length(touchX - document.getViewX_vv(this.x), touchY - document.getViewY_vv(this.y));
				if(dist <= radius_v) {
					this.dragX = this.x;
					this.dragY = this.y;
					this.anchorLastX = x;
					this.anchorLastY = y;
					consumed = true;

					shapeFilter.setFillColor(INNER_COLOR_DRAGGING);
					shapeFilter.setStrokeColor(OUTER_COLOR_DRAGGING);

					onDragStart();
				}
			}	break;

			// Example: with the handle at (100, 50), a press at canvas (102, 51) and a move to
			// (110, 51) give dragX 108, keeping the 2-unit grab offset.
			case MotionEvent.ACTION_MOVE:	if(!Float.isNaN(this.anchorLastX)) {
				consumed = true;
				dragX += x - anchorLastX;
				dragY += y - anchorLastY;
				anchorLastX = x;
				anchorLastY = y;

				onDragged(dragX, dragY);
			}	break;

			case MotionEvent.ACTION_UP:	if(!Float.isNaN(anchorLastX)) {
				consumed = true;
				// Putting NaN in anchorLastX ends the drag; anchorLastY is left alone because only
				// X is tested.
				anchorLastX = dragX = dragY = Float.NaN;

				shapeFilter.setFillColor  (INNER_COLOR);
				shapeFilter.setStrokeColor(OUTER_COLOR);

				onDragEnd();
			}
		}
		return consumed;
	}

	/**
	 * Overrides must call super, or the handle stops following the drag.
	 */
	@CallSuper
	public void onDragged(float x, float y) {
		setLocation(x, y);
	}
	public void onDragEnd() {}
	public void onDragStart() {}

	protected void _setXY(@NonNull PointF xy) {
		_setXY(xy.x, xy.y);
	}
	protected void _setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	private float _length(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}
}
