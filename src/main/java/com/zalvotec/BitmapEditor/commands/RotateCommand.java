/*
 * Rotates target layers by an angle in degrees, either as one canvas or each about its own center.
 * Positions come from getRotatedRectBoundingBox. In global mode each layer's rotated box is placed
 * relative to the rotated canvas box, and afterwards the view is shifted and the canvas grown to
 * that box. In local mode each layer keeps its center. Every bitmap is then rotated with
 * RotateFilter.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.RotateFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class RotateCommand extends AbstractCommand {
	
	public static final String NAME = "rotate";
	
	protected Rect pSelection;
	protected float pAngle;

	public RotateCommand(BEDocument doc, Object ...params) {
		super(doc, NAME, params);
		pSelection = (Rect) params[0];
		pAngle = (Float) params[1];
	}

	@Override
	public void execute(boolean useBuffer, Object ...params) throws IOException {
		// The pivot is the current canvas center, and the rectangle covers the whole canvas,
		// placed at the origin.
		PointF cCanvasCenter = new PointF(doc.getWidth() / 2f, doc.getHeight() / 2f);
		Rect cCanvasRect = new Rect(0, 0, doc.getWidth(), doc.getHeight());
		Rect cCanvasRotRect = getRotatedRectBoundingBox(cCanvasRect, cCanvasCenter, pAngle);
		for (BELayer layer: getTargetLayers()) {
			Rect cLayerRect = layer.getCanvasRect();
			// Subtracting the rotated canvas box's corner makes that corner the new origin, since
			// the canvas is resized to this box afterwards.
			if (applyGlobally()) {
				Rect cLayerRotRect = getRotatedRectBoundingBox(cLayerRect, cCanvasCenter, pAngle);
				layer.setX(cLayerRotRect.left - cCanvasRotRect.left);
				layer.setY(cLayerRotRect.top - cCanvasRotRect.top);
			} else {
				// Pivoting on the layer's own center keeps that center fixed, so the layer grows
				// or shrinks evenly around it.
				PointF cLayerCenter = new PointF(
					layer.getX() + layer.getWidth() / 2f,
					layer.getY() + layer.getHeight() / 2f
				);
				Rect cLayerRotRect = getRotatedRectBoundingBox(cLayerRect, cLayerCenter, pAngle);
				layer.setX(cLayerRotRect.left);
				layer.setY(cLayerRotRect.top);
			}
			BufferedImage bmp = layer.getBitmap();
			BufferedImage rotatedBmp = new RotateFilter((float)Math.toRadians(pAngle), doc.worker).filter(bmp, null);
			layer.setBitmap(rotatedBmp);
		}
		if (applyGlobally()) {
			// Moving the view by the box's negative corner offsets the origin shift, so the
			// content does not jump on screen.
			doc.getPainter().setView(
				doc.getPainter().getViewX() - cCanvasRotRect.left, 
				doc.getPainter().getViewY() - cCanvasRotRect.top
			);
			doc.setSize(cCanvasRotRect.width(), cCanvasRotRect.height());
		}
	}
	
	/**
	 * Axis-aligned box around cBox after rotating it about cPivot by the command's angle negated.
	 * The box center is rotated, and the half-extents become hw|cos|+hh|sin| and hw|sin|+hh|cos|.
	 * A 100x50 box turned 90 degrees gives half-extents 25 and 50, so a 50x100 box on the rotated
	 * center, rounded to whole pixels.
	 */
	protected Rect getRotatedRectBoundingBox(Rect cBox, PointF cPivot, float angle) {
		double rad = Math.toRadians(-pAngle);
		float c = (float) Math.cos(rad);
		float ac = Math.abs(c);
		float s = (float) Math.sin(rad);
		float as = Math.abs(s);
		
		float hw = cBox.width() / 2f;
		float hh = cBox.height() / 2f;
		
		float ccx = cBox.left + hw - cPivot.x;
		float ccy = cBox.top + hh - cPivot.y;
		
		float ox = ccx * c - ccy * s + cPivot.x;
		float oy = ccx * s + ccy * c + cPivot.y;
		
		float rhw = hw * ac + hh * as;
		float rhh = hw * as + hh * ac;
		
		return Geom.round(new RectF(ox - rhw, oy - rhh, ox + rhw, oy + rhh));
	}
	
}
