/*
 * Draws a rectangle, oval wedge or line into a new layer sized to the selection plus room for the
 * stroke. Outside preview, the normalized selection is padded and moved into bitmap-local
 * coordinates. The shape is then painted in a fill pass and an optional stroke pass, and the layer
 * is added to the history and kept in lastExecutionInfo. A preview run only resets
 * lastExecutionInfo.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeCommand extends AbstractCommand {

	public static final String NAME = "shape";
	
	protected static final String[] SHAPE_VALUES = new String[] {"Rectangle", "Oval", "Line"};
	
	/**
	 * Indexes 0, 1 and 2 give the shape names compared in execute; any other index throws.
	 */
	public static String getShapeValue(int index) { return SHAPE_VALUES[index]; }
	public class ExecutionInfo {
		public BELayer newLayer;
	}
	protected Rect pSelection;
	protected String pShape;
	protected int pStrokeWidth; 
	protected int pStartAngle;
	protected int pSweepAngle;
	protected int pColor;
	protected float pCornerRoundness;
	protected int pStrokeColor;
	public ShapeCommand.ExecutionInfo lastExecutionInfo;

	public ShapeCommand(BEDocument doc, Object... params) {
		super(doc, NAME, params);
		pSelection = (Rect) params[0];
		pShape = (String) params[1];
		pStrokeWidth = (Integer) params[2];
		pStartAngle = (Integer) params[3];
		pSweepAngle = (Integer) params[4];
		
		pColor = (Integer) params[6];
		// Corner roundness and stroke color are optional. A stroke color of 0 has zero alpha, so
		// no stroke pass is drawn.
		pCornerRoundness = params.length > 7 ? (Float) params[7] : 0f;
		pStrokeColor = params.length > 8 ? (Integer) params[8] : 0;
	}

	@Override
	public void execute(boolean preview, Object... params) throws IOException {
		lastExecutionInfo = new ExecutionInfo();
		if (!preview) {
			int strokeRad = pStrokeWidth / 2;
			// Lines never get a second pass; they are drawn once with the fill color at the stroke
			// width.
			boolean hasStroke = pStrokeWidth > 0
					&& Color.alpha(pStrokeColor) > 0
					&& !pShape.equals(SHAPE_VALUES[2]);

			Rect rect = Geom.sort(pSelection);
			int paddingX = 0, paddingY = 0;
			// A line's stroke sticks out across the line, so each padding is half the width scaled
			// by the other axis over the length. A 30x40 line of width 10 gives m = 5/50 = 0.1,
			// paddingX 4 and paddingY 3.
			if (pShape.equals(SHAPE_VALUES[2])) {
				int x = rect.width();
				int y = rect.height();
				float m = ((float)strokeRad) / (float)Math.sqrt(x*x + y*y);
				paddingX = (int)Math.ceil(y * m);
				paddingY = (int)Math.ceil(x * m);
			} else if (hasStroke) {
				paddingX = strokeRad;
				paddingY = strokeRad;
			}
			Rect bounds = Geom.inset(rect, -paddingX, -paddingY);
			Rect selection = Geom.offsetTo(rect, paddingX, paddingY);
			
			if (Geom.area(bounds) > 0) {
				LogBitmap bmp = LogBitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = LogBitmap.createCanvas(bmp);
				Paint shapePaint = new Paint();
				shapePaint.setStrokeWidth(pStrokeWidth);
				shapePaint.setAntiAlias(true);
				// Pass 1 fills; pass 2 strokes over the fill only when a stroke is wanted.
				for (int i = 1; i <= 2; i++) {
					boolean drawStroke = i == 2;
					if (drawStroke && !hasStroke)
						break;
					shapePaint.setStyle(drawStroke ? Paint.Style.STROKE : Paint.Style.FILL);
					shapePaint.setColor(drawStroke ? pStrokeColor : pColor);
					if (pShape.equals(SHAPE_VALUES[0])) {
						if (pCornerRoundness > 0) {
							// Roundness is a fraction of half the shorter side: 0.5 on an 80x40
							// rectangle gives a radius of 10.
							float crad = pCornerRoundness * (float)Math.min(selection.width(), selection.height()) / 2f;
							canvas.drawRoundRect(new RectF(selection), crad, crad, shapePaint);
						} else {
							canvas.drawRect(selection, shapePaint);
						}
					} else if (pShape.equals(SHAPE_VALUES[1])) {
						// Including the center makes the arc a pie wedge; a 360 degree sweep gives
						// a full oval.
						canvas.drawArc(new RectF(selection), pStartAngle, pSweepAngle, true, shapePaint);
					} else if (pShape.equals(SHAPE_VALUES[2])) {
						// If the drag flipped exactly one axis, the line runs along the other
						// diagonal so it starts where the drag began.
						if (pSelection.left > pSelection.right ^ pSelection.top > pSelection.bottom) 
							canvas.drawLine(selection.right, selection.top, selection.left, selection.bottom, shapePaint);
						else
							canvas.drawLine(selection.left, selection.top, selection.right, selection.bottom, shapePaint);
					} else {
						doc.frag.msg("Error: invalid type");
					}
				}
				BELayer newLayer = new BELayer(bounds.left, bounds.top, new BufferedImage(bmp, doc.worker), doc);
				doc.layersHistory.addLayer(newLayer);
				lastExecutionInfo.newLayer = newLayer;
			}
		}
	}

}
