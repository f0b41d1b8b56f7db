/*
 * Base for selection tools: it draws the document's layers, then overlays the selection rectangle,
 * its handles and an optional translucent fill. The selection is held in canvas coordinates, and
 * the painter maps it to surface coordinates on each draw. Boolean flags let subclasses switch off
 * the bounds, the handles or single handles.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.tool.Tool;

import java.io.IOException;

public abstract class AbstractSelectionTool extends Tool {

	/**
	 * These flags are read at draw time. The useHandle flags also decide which handles the edit
	 * subclass can grab.
	 */
	protected boolean 
		drawBounds = true, drawHandles = true, drawLayerPreview = true,
		useHandleTL = true, useHandleTR = true, useHandleBL = true, useHandleBR = true,
		useHandleL = true, useHandleR = true, useHandleT = true, useHandleB = true;
	protected Paint rectPaint = new Paint();
	protected Paint fillPaint;
	/**
	 * Set only by the three-argument constructor; the two-argument constructor leaves selection
	 * and fillPaint null.
	 */
	protected Rect selection;
	protected int handleEdgeDashLen;
	protected Tool.HandleDesign defaultHandleDesign;

	public AbstractSelectionTool(BEDocument doc, int rectPaintColor) {
		super(doc);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(1);
		rectPaint.setColor(rectPaintColor);
		defaultHandleDesign = new Tool.HandleDesign();
	}

	public AbstractSelectionTool(BEDocument doc, int rectPaintColor, int fillPaintColor) {
		this(doc, rectPaintColor);
		if(doc.hasSelectedLayer()) {
			// Starts as the bounds of the selected layers, or as the whole canvas when no layer is
			// selected.
			selection = BEPainter.getLayerBounds(doc.getSelectedLayers());
		} else
			selection = doc.getCanvasRect();
		fillPaint = 
			new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillPaintColor);
		// Dash length for the bounds: 6 scaled for the device through AH.px.
		handleEdgeDashLen = AH.px(doc.getContext(), 6); 
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// Layers are drawn first so the overlay lands on top.
		args.draw(doc.getLayers());
		drawHandlers(doc, args);
	}
	
	public void drawHandlers(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		Canvas surface = args.surface;
		boolean drawPreview = doc.hasSelectedLayer();
		RectF sSelection = args.painter.getSurfaceRectF(new RectF(selection));
		if(drawBounds) {
			// alternating black and white dashes, visible on any background
			rectPaint.setColor(Color.BLACK);
			// The black pass draws dashes on and off at the dash length. The white pass uses the
			// opposite pattern, off then on, so the two strokes alternate along the edge and stay
			// visible on any background.
			rectPaint.setPathEffect(new DashPathEffect(new float[]{handleEdgeDashLen, handleEdgeDashLen, 0, 0}, 0));
			surface.drawRect(sSelection, rectPaint);
			rectPaint.setColor(Color.WHITE);
			rectPaint.setPathEffect(new DashPathEffect(new float[]{0, handleEdgeDashLen, handleEdgeDashLen, 0}, 0));
			surface.drawRect(sSelection, rectPaint);
		}
		if(drawHandles) {
			drawDragPoint(surface, useHandleTL, sSelection.left, sSelection.top);
			drawDragPoint(surface, useHandleTR, sSelection.left, sSelection.bottom);
			drawDragPoint(surface, useHandleBL, sSelection.right, sSelection.top);
			drawDragPoint(surface, useHandleBR, sSelection.right, sSelection.bottom);
			drawDragPoint(surface, useHandleL, sSelection.left, (sSelection.top + sSelection.bottom) / 2);
			drawDragPoint(surface, useHandleR, sSelection.right, (sSelection.top + sSelection.bottom) / 2);
			drawDragPoint(surface, useHandleT, (sSelection.left + sSelection.right) / 2, sSelection.top);
			drawDragPoint(surface, useHandleB, (sSelection.left + sSelection.right) / 2, sSelection.bottom);
		}
		// The fill is skipped when a layer is selected, when there is no fill paint, or when the
		// fill colour is 0, which is fully transparent.
		if(!drawPreview && fillPaint != null && fillPaint.getColor() != 0)
			surface.drawRect(sSelection, fillPaint);
	}

	protected void drawDragPoint(Canvas canvas, boolean use, float x, float y) {
		// A disabled handle is simply not drawn.
		if(use)
			defaultHandleDesign.draw(canvas, x, y);
	}
}
