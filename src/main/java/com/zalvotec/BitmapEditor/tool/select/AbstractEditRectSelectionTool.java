/*
 * Lets the user resize or move a rectangular selection by dragging. touchStart hit-tests the touch
 * against the eight handles in surface coordinates and stores, in dragUpdate, a closure that
 * rewrites the working rectangle cDragSelection. touchMove converts each touch point to canvas
 * coordinates and runs that closure. It then copies the result into selection when the area is
 * nonzero and notifies the listener. touchUp drops the closure, so touchMove needs a preceding
 * touchStart in the same gesture.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

public abstract class AbstractEditRectSelectionTool extends AbstractSelectionTool {

	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	private static int SELECTION_RECT_FILL_COLOR = Color.argb(32, 255, 255, 255);

	/**
	 * Set once per gesture by touchStart; it receives canvas coordinates and edits cDragSelection.
	 */
	Runnable2<Integer, Integer> dragUpdate;
	float sXStart, sYStart;
	Rect origSelection = new Rect();
	/**
	 * Working rectangle for the current drag, seeded from selection. It can pass through zero-area
	 * states that are never copied back.
	 */
	Rect cDragSelection = new Rect();
	SelectionListener selListener;

	public AbstractEditRectSelectionTool(BEDocument doc, SelectionListener selListener) {
		super(doc, SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		this.selListener = selListener;
		this.origSelection.set(selection);
	}

	private boolean pointsAreClose(boolean use, float x1, float y1, float x2, float y2) {
		// A disabled handle never matches. The distance is measured in surface pixels and compared
		// against the handle's outer radius.
		return use && Math.hypot(x1 - x2, y1 - y2) < defaultHandleDesign.sOuterRadius;
	}

	@Override
	public void touchStart(final BEDocument doc, MotionEvent event) {
		final float sX = event.getX(), sY = event.getY();
		cDragSelection.set(selection);
		RectF sSel = doc.getPainter().getSurfaceRectF(selection);
		// Handles are tested in a fixed order, corners first and then side midpoints, and the
		// first one within reach wins. This decides which handle is grabbed when a small selection
		// puts several under the finger.
		if(pointsAreClose(useHandleTL, sX, sY, sSel.left, sSel.top))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					// Each corner closure moves its two sides to the finger and keeps the other
					// two from the working rectangle.
					cDragSelection.set(cX, cY, cDragSelection.right, cDragSelection.bottom);
				}
			};
		else if(pointsAreClose(useHandleTR, sX, sY, sSel.right, sSel.top))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cY, cX, cDragSelection.bottom);
				}
			};
		else if(pointsAreClose(useHandleBR, sX, sY, sSel.right, sSel.bottom))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top, cX, cY);
				}
			};
		else if(pointsAreClose(useHandleBL, sX, sY, sSel.left, sSel.bottom))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cX, cDragSelection.top, cDragSelection.right, cY);
				}
			};
		else if(pointsAreClose(useHandleL, sX, sY, sSel.left, (sSel.top + sSel.bottom) / 2))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					// A side handle moves only one edge; the other three stay as they were.
					cDragSelection.set(cX, cDragSelection.top, cDragSelection.right, cDragSelection.bottom);
				}
			};
		else if(pointsAreClose(useHandleR, sX, sY, sSel.right, (sSel.top + sSel.bottom) / 2))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top, cX, cDragSelection.bottom);
				}
			};
		else if(pointsAreClose(useHandleT, sX, sY, (sSel.left + sSel.right) / 2, sSel.top))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cY, cDragSelection.right, cDragSelection.bottom);
				}
			};
		else if(pointsAreClose(useHandleB, sX, sY, (sSel.left + sSel.right) / 2, sSel.bottom))
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(cDragSelection.left, cDragSelection.top, cDragSelection.right, cY);
				}
			};
		else {
			// no handle hit: move the whole selection
			final Rect initialSelection = new Rect(selection);
			dragUpdate = new Runnable2<Integer, Integer>(){
				@Override public void run(Integer cX, Integer cY) {
					cDragSelection.set(initialSelection);
					// The offset is the canvas distance from the touch start, applied to the
					// selection as it was at touch start, so rounding does not build up. Example:
					// a start at canvas (10,10), selection (0,0,50,50) and the finger at (13,20)
					// give (3,10,53,60).
					cDragSelection.offset(Math.round(cX - doc.getPainter().getCanvasX(sX)), Math.round(cY - doc.getPainter().getCanvasY(sY)));
				}
			};
		}
	}

	@Override
	public void touchMove(final BEDocument doc, MotionEvent event) {
		// Rounded to whole canvas pixels because the selection is an integer Rect.
		int cX = Math.round(doc.getPainter().getCanvasX(event.getX())), cY = Math.round(doc.getPainter().getCanvasY(event.getY()));
		dragUpdate.run(cX, cY);
		updateFromDraggedSelection();
	}
	protected void updateFromDraggedSelection() {
D.w("cDragSelection="+cDragSelection);
		// A zero-area result, such as dragging the left edge onto the right edge, leaves selection
		// at its last nonzero value.
		if(Geom.area(cDragSelection) != 0) {
			this.selection.set(cDragSelection);
			if(selListener != null)
				selListener.onSelectionChanged(selection);
		}
	}

	@Override
	public void touchUp(BEDocument context, MotionEvent event) {
		dragUpdate = null;
	}


	public void setSelection(BEDocument doc, Rect newSelection) {
		if(this.doc.hasSelectedLayer()) {
			final BELayer layer = this.doc.getSelectedLayer();
			// The incoming rectangle is treated as layer-relative and shifted by the selected
			// layer's position into canvas coordinates.
			newSelection = Geom.offset(newSelection, layer.getX(), layer.getY());
		}
		selection.set(newSelection.left, newSelection.top, newSelection.right, newSelection.bottom);
		// Uses the fast refresh and, unlike a drag, does not notify selListener.
		doc.refreshFast();
	}
}
