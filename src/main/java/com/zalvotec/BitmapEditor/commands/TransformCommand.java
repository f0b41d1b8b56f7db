/*
 * Applies a 3x3 matrix to each target layer's bitmap with MatrixFilter. Each layer is then
 * repositioned so its transformed bitmap sits where the matrix maps the old center. In global mode
 * positions are measured from the transformed canvas box, the canvas takes that box's size, and
 * the view moves by the shift between the new and old canvas centers.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.MatrixFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class TransformCommand extends AbstractCommand {
	
	public static final String NAME = "transform";
	protected Matrix pMatrix;

	public TransformCommand(BEDocument doc, Object ...params) {
		super(doc, NAME, params);
		// A float array is read as the matrix's nine values.
		if (params[0] instanceof float[]) {
			float[] matrixValues = (float[])params[0];
			pMatrix = new Matrix();
			pMatrix.setValues(matrixValues);
		} else {
			pMatrix = (Matrix) params[0];
		}
	}
	
	@Override
	public void execute(boolean preview, Object ...params) throws IOException {
		// One filter serves every layer. Its crop and uncropped rectangles are read right after
		// each filter call, so they describe that layer's result.
		MatrixFilter matrixFilter = new MatrixFilter(pMatrix, true, doc.worker);
		Rect cCanvasRect = doc.getPainter().getCanvasRect();
		Rect cNewCanvasRect = matrixFilter.getTransformedBoundingBox(cCanvasRect);
		for (BELayer layer: getTargetLayers()) {
			BufferedImage trfBmp = matrixFilter.filter(layer.getBitmap(), null);
			Rect bCropRect = matrixFilter.getAutocropRect();
			Rect bUncroppedRect = matrixFilter.getUncroppedRect(); 
			PointF cLayerCenterTrf = Geom.mapMatrix(layer.getCenter(), pMatrix);
			float gX = applyGlobally() ? cNewCanvasRect.left : 0;
			float gY = applyGlobally() ? cNewCanvasRect.top : 0;
			// Start from the mapped center, step back half the uncropped result, then forward by
			// the crop offset, because the bitmap kept is the cropped one.
			layer.setX(Math.round(
				cLayerCenterTrf.x + bCropRect.left - bUncroppedRect.width() / 2f - gX
			));
			layer.setY(Math.round(
				cLayerCenterTrf.y + bCropRect.top - bUncroppedRect.height() / 2f - gY
			));
			layer.setBitmap(trfBmp);
		}
		if (applyGlobally()) {
			PointF nNewCanvasCenter = new PointF(
				cNewCanvasRect.width() / 2f,
				cNewCanvasRect.height() / 2f
			);
			PointF cCanvasCenterOffset = Geom.substract(nNewCanvasCenter, Geom.center(cCanvasRect));
			doc.setSize(cNewCanvasRect.width(), cNewCanvasRect.height());
			doc.getPainter().setView(
				doc.getPainter().getViewX() + cCanvasCenterOffset.x, 
				doc.getPainter().getViewY() + cCanvasCenterOffset.y
			);
		}
	}

}
