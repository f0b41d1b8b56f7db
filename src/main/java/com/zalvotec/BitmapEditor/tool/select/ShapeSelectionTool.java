/*
 * Lets the user place a rectangle, oval or line by dragging a handle-edited selection rectangle,
 * previews it over the layers on each draw, and commits it as a ShapeCommand in execute. The
 * selection starts from the selected layer's canvas rect, or an inset canvas rect when no layer is
 * selected. It is pulled back into view when it lies too near or past the visible surface. The
 * shape_type spinner decides which handles and option rows show. Draw rereads stroke width,
 * roundness and angles from the fragment's text fields on every pass. Fill and stroke colors come
 * from two picker rows bound in initInterface, which has to run before draw or any color getter.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.widgets.WidgetHelper;
import com.zalvotec.BitmapEditor.widgets.options.OptionsEffectsPropertyTypeColor;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeSelectionTool extends AbstractEditRectSelectionTool {
	
	private Paint shapePaint = new Paint();
	public OptionsEffectsPropertyTypeColor optionColor, optionStrokeColor;
	
	public ShapeSelectionTool(BEDocument doc, SelectionListener onResize) {
		super(doc, onResize);
		
		// Color 0 has alpha 0, so the inherited fill paint is fully transparent.
		fillPaint.setColor(0);
		resetRect(doc);
		doc.invalidateSurfaceView();
		
		drawBounds = false;
	}

	public void reset(BEDocument doc) {
		resetRect(doc);
		shapeTypeUpdated();
		doc.refreshFast();
	}
	
	/** sets selection, notifies selListener (doesn't draw!) */
	private void resetRect(BEDocument doc) {
		// no selected layer: use the canvas rect, slightly inset
		if (!doc.hasSelectedLayer()) {
			selection = doc.painter.getCanvasRect();
			// The inset is 10% of the shorter side, rounded. For example, a 1000x600 canvas gives
			// offset 60 and leaves an 880x480 rect.
			int offset = Math.round(Math.min(selection.width(), selection.height()) * 0.10f);
			selection.inset(offset, offset);
		} else {
			// edit selected layer
			selection = doc.getSelectedLayer().getCanvasRect();
		}
		
		// reset visible if out of surface 
		RectF imRectPadded = new RectF(selection);
		// Padding outward by 10% of each side before the containment test means a rect that only
		// just fits still counts as out of view.
		imRectPadded.inset(
			- selection.width() * 0.10f,
			- selection.height() * 0.10f);
		if (!doc.painter.getCanvasSurfaceRectF().contains(imRectPadded)) {
			// Falls back to the middle of the visible surface, since insetting by a quarter on
			// each side keeps half of each dimension: 800x400 becomes 400x200.
			selection = Geom.round(doc.painter.getCanvasSurfaceRectF());
			selection.inset(selection.width() / 4, selection.height() / 4);
		}
		
		// The listener is optional; when it is null the change is simply not reported.
		if (selListener != null)
			selListener.onSelectionChanged(selection);
	}

	/** sets shape's image-space size, keeping it centered */
	public void setSize(BEDocument doc, Rect bounds) {
		// An odd delta puts the extra pixel on the right or bottom. Growing width 100 to 105 gives
		// dX 5, so left moves out by floor(2.5)=2 and right by ceil(2.5)=3. Shrinking with dX -5
		// moves left in by 3 and right in by 2.
		int dX = bounds.width() - selection.width();
		int dY = bounds.height() - selection.height();
		selection.left -= Math.floor(dX / 2f);
		selection.right += Math.ceil(dX / 2f);
		selection.top -= Math.floor(dY / 2f);
		selection.bottom += Math.ceil(dY / 2f);
		
		doc.refreshFast();
	}
	
	/** shows widgets for current selected shape */
	public void shapeTypeUpdated() {
		String shape = ShapeCommand.getShapeValue(doc.frag.shape_type.getSelectedItemPosition());

		// set displayed handles
		useHandleBL = false;
		useHandleTR = false;
		useHandleBR = false;
		useHandleTL = false;
		useHandleB = false;
		useHandleT = false;
		useHandleR = false;
		useHandleL = false;
		if ("Line".equals(shape)) {
			// line
			useHandleBR = true;
			useHandleTL = true;
		} else if (shape.startsWith("Oval")) {
			// oval
			useHandleB = true;
			useHandleT = true;
			useHandleR = true;
			useHandleL = true;
		} else {
			// rect
			useHandleBL = true;
			useHandleTR = true;
			useHandleBR = true;
			useHandleTL = true;
			useHandleB = true;
			useHandleT = true;
			useHandleR = true;
			useHandleL = true;
		}
		
		String type = ShapeCommand.getShapeValue(
				doc.frag.shape_type.getSelectedItemPosition());
		// Corner roundness shows only for Rectangle and the angle rows only for Oval; the stroke
		// color row is hidden for Line.
		doc.frag.findViewById(R.id.shape_corner_roundness_line).setVisibility(
				type.equals("Rectangle") ? View.VISIBLE : View.GONE
		);
		doc.frag.findViewById(R.id.shape_stroke_color).setVisibility(
				type.equals("Line") ? View.GONE : View.VISIBLE
		);
		doc.frag.findViewById(R.id.shape_start_angle_line).setVisibility(
				type.equals("Oval") ? View.VISIBLE : View.GONE
		);
		doc.frag.findViewById(R.id.shape_sweep_angle_line).setVisibility(
				type.equals("Oval") ? View.VISIBLE : View.GONE
		);
	}
	
	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// draw layers
		args.draw(doc.getLayers());
		
		Canvas surface = args.surface;
		// The selection can be flipped (left > right or top > bottom) after handle drags. The
		// sorted copy is mapped to surface coordinates, and the unsorted selection is still read
		// below to orient lines. When the mapping returns null no shape is drawn, but handles
		// still are.
		RectF surfaceSelection = args.painter.getSurfaceRectF(Geom.sort(selection));
		if (surfaceSelection != null) {
			// The stroke width is entered in image pixels and scaled by the view zoom, with the
			// fraction truncated. Text that does not parse as an integer draws no stroke.
			int strokeWidth;
			try {
				strokeWidth = (int)(
						Integer.parseInt(doc.frag.shape_stroke_width_edit.getText().toString()) *
						doc.painter.getViewZoom()
				);
			} catch (NumberFormatException e) {
				strokeWidth = 0;
			}
			// Roundness is typed as a percentage, so 50 becomes 0.5. Float.parseFloat throws
			// NumberFormatException on non-numeric text, and nothing catches it here.
			float cornerRoundness = Float.parseFloat(doc.frag.shape_corner_roundness_edit.getText().toString()) / 100;
			int strokeColor = getStrokeColor(); 
			String type = ShapeCommand.getShapeValue(
					doc.frag.shape_type.getSelectedItemPosition());
			// A line gets only the fill pass, in the fill color, using the stroke width set just
			// below as its thickness.
			boolean hasStroke = strokeWidth > 0 && Color.alpha(strokeColor) > 0 && !type.equals("Line");
			shapePaint.setStrokeWidth(strokeWidth);
			shapePaint.setAntiAlias(true);
	
			// draw on surface
			for (int i = 1; i <= 2; i++) {
				// 1st iteration: fill; 2nd: stroke (if exists)
				boolean drawStroke = i == 2;
				// The fill pass always runs; breaking here skips the stroke pass when hasStroke is
				// false.
				if (drawStroke && !hasStroke)
					break;
				shapePaint.setStyle(drawStroke ? Paint.Style.STROKE : Paint.Style.FILL);
				shapePaint.setColor(drawStroke ? strokeColor : getColor());
				
				if (type.equals("Rectangle")) {
					if (cornerRoundness > 0) {
						// The radius is half the shorter side times the roundness, so 100% rounds
						// the short side completely. A 200x80 rect at 50% gives 80 * 0.5 / 2 = 20.
						float crad = Math.min(surfaceSelection.width(), surfaceSelection.height())
								* cornerRoundness / 2;
						surface.drawRoundRect(surfaceSelection, crad, crad, shapePaint);
					} else
						surface.drawRect(surfaceSelection, shapePaint);
				} else if (type.equals("Oval")) {
					int startAngle = Integer.parseInt(doc.frag.shape_start_angle_edit.getText().toString());
					int sweepAngle = Integer.parseInt(doc.frag.shape_sweep_angle_edit.getText().toString());
					// Angles are in degrees. Passing true for useCenter closes the arc through the
					// center, so partial sweeps draw as pie wedges.
					surface.drawArc(surfaceSelection, startAngle, sweepAngle, true, shapePaint);
				} else if (type.equals("Line")) {
					// Sorting loses direction, so exactly one flipped axis means the line runs
					// from top-right to bottom-left. Dragging from (10,10) to (0,20) flips only x,
					// and the line is drawn from surface (right,top) to (left,bottom).
					if ((selection.left > selection.right) ^ (selection.top > selection.bottom)) {
						surface.drawLine(
								surfaceSelection.right,	surfaceSelection.top,
								surfaceSelection.left, surfaceSelection.bottom, shapePaint);
					} else {
						surface.drawLine(
								surfaceSelection.left, surfaceSelection.top,
								surfaceSelection.right, surfaceSelection.bottom, shapePaint);
					}
				} else {
					doc.frag.msg("Error: invalid type");
				}
			}
		}
		
		// Handles are drawn last so they sit on top of the shape preview.
		drawHandlers(doc, args);
	}
	public int getColor() {
		// Reads the picker's current value each time; optionColor is only assigned in
		// initInterface.
		return optionColor.getColorPicker().getColor();
	}
	public void setColor(int color) {
		optionColor.getColorPicker().setColor(color); 
	}
	public int getStrokeColor() {
		return optionStrokeColor.getColorPicker().getColor();
	}
	public void setStrokeColor(int color) {
		optionStrokeColor.getColorPicker().setColor(color); 
	}
	
	@Override
	public void execute(BEDocument doc,
						boolean fastRender,
						Object[] params) {
		// params must hold, in order, a String, three Integers, a Boolean, an Integer, a Float and
		// an Integer. A shorter array or a wrong type throws. The current selection is passed as
		// is, possibly unsorted.
		ShapeCommand shapeCommand = new ShapeCommand(doc, selection,
				(String)params[0], (Integer)params[1], (Integer)params[2], (Integer)params[3], (Boolean)params[4], (Integer)params[5], (Float)params[6], (Integer)params[7]);
		doc.executeCommand(shapeCommand);

		// select new layer
		doc.layersHistory.setSelectedLayer(shapeCommand.lastExecutionInfo.newLayer);
	}
	
	@Override
	public void initInterface(boolean init) {
		optionColor = (OptionsEffectsPropertyTypeColor) frag.findViewById(R.id.shape_color);
		optionStrokeColor = (OptionsEffectsPropertyTypeColor) frag.findViewById(R.id.shape_stroke_color);
		
		WidgetHelper.initColorPickerRow(doc.frag, optionColor, frag.t(R.string.Color)+":");
		WidgetHelper.initColorPickerRow(doc.frag, optionStrokeColor, frag.t(R.string.Stroke_color)+":");

		// Defaults apply only on first init. A transparent stroke color makes hasStroke false, so
		// no stroke is drawn until the user picks a visible stroke color.
		if (init) {
			setColor(Color.RED);
			setStrokeColor(Color.TRANSPARENT);
		}
	}

}
