/*
 * Lets the user place a rectangle, oval arc or line inside an editable rectangle selection,
 * previews it over the document layers, and commits it as a ShapeCommand. The option menu built by
 * buildMenu writes straight into the public fields that draw reads on each frame, and
 * shapeTypeUpdated picks which drag handles and menu items apply to the current type. The
 * selection listener keeps the width and height seekbars in step with the selection once those
 * seekbars exist. On execute, the command takes its values from the params array, and the layer it
 * creates becomes the selected layer.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class ShapeTool extends AbstractEditRectSelectionTool {
	/**
	 * Spinner values are "Rectangle", "Oval" and "Line"; draw reports an error for any other
	 * value.
	 */
	public String type;
	public int color;
	/**
	 * Fraction from 0 to 1 of half the shorter side of the shape, used as the corner radius.
	 */
	public double cornerRoundness;
	public int strokeColor;
	public int strokeWidth;
	/**
	 * Angles in degrees passed to drawArc; only Oval uses them.
	 */
	public int startAngle;
	public int sweepAngle;

	/**
	 * These stay null until buildMenu runs, so shapeTypeUpdated tests marginMnu before touching
	 * any of them.
	 */
	ButtonMenu marginMnu, strokeWidthMnu, strokeColorMnu,  cornerRoundnessMnu, startAngleMnu, sweepAngleMnu, sweepMnu;
	MenuBuilder mb;
	/**
	 * Recomputed by readVals on every draw.
	 */
	boolean hasStroke;
	/**
	 * Null until buildMenu runs, which is why the selection listener checks widthMnu first.
	 */
	SeekbarMenu widthMnu, heightMnu;

	/**
	 * Reused on every draw; each pass sets its style and color again before drawing.
	 */
	private Paint shapePaint = new Paint(); // speedy painter fields


	public ShapeTool(final BEDocument doc) {
		super(doc, null);
		// Assigned before resetRect is called below, so the initial selection already notifies
		// this listener.
		this.selListener = new SelectionListener() {
			@Override
			public void onSelectionChanged(Rect imRect) {
				if(widthMnu != null) {
					widthMnu.setValue(imRect.width());
					heightMnu.setValue(imRect.height());
				}
				doc.refreshFast();
			}
		};


		fillPaint.setColor(0); // no background fill, only stroke paint

		this.resetRect(doc);

		doc.invalidateSurfaceView();
		drawBounds = false;
	}

	/**
	 * The type must be set before shapeTypeUpdated runs, because the handle and menu choices
	 * depend on it.
	 */
	public void reset(BEDocument doc) {
		type = "Rectangle";
		color = Color.parseColor("#88BBA152");
		cornerRoundness = 0.25;
		strokeColor = Color.parseColor("#FF999378");
		strokeWidth = AH.px(frag.activity, 3);
		startAngle = 0;
		sweepAngle = 360;

		resetRect(doc);

		shapeTypeUpdated();

		doc.refreshFast();
	}

	/**
	 * With no selected layer, the canvas rect is shrunk by 10% of its shorter side on each edge,
	 * e.g. 1000x600 becomes 880x480. With a selected layer, the selection matches that layer's
	 * rect.
	 */
	private void resetRect(BEDocument doc) {

		int offset;
		if (!doc.hasSelectedLayer()) {
			selection = doc.getPainter().getCanvasRect();

			offset = Math.round(Math.min(selection.width(), selection.height()) * 0.1f);
			selection.inset(offset, offset);
		} else {
			selection = doc.getSelectedLayer().getCanvasRect();
		}
		// fix if selection too closed to surface edges
		RectF imRectPadded = new RectF(selection);
		// A negative inset grows the rect, giving a 10% margin on each side for the containment
		// test.
		imRectPadded.inset(-selection.width() * 0.1f, -selection.height() * .1f);
		if (!doc.getPainter().getCanvasSurfaceRectF().contains(imRectPadded)) {
			// it uses canvas size, not selected layer size; layer can be large than canvas
			selection = Geom.round(doc.getPainter().getCanvasSurfaceRectF());
			// Keeps the middle half of the surface, e.g. 800x400 gives a centered 400x200.
			selection.inset(selection.width() / 4, selection.height() / 4);
		}
		if(selListener != null)
			selListener.onSelectionChanged(selection);
	}

	/**
	 * Floor on left/top and ceil on right/bottom make the total change exact for odd deltas: dX =
	 * 5 moves left by 2 and right by 3; dX = -5 gives floor -3 and ceil -2, so the width shrinks
	 * by 5.
	 */
	public void setSize(BEDocument doc, Rect newBounds) {
		// resize the selection around its center
		int dX = newBounds.width() - selection.width(),
				dY = newBounds.height() - selection.height();
		selection.left -= Math.floor(dX/2.f);
		selection.right += Math.ceil(dX/2.f);
		selection.top -= Math.floor(dY/2.f);
		selection.bottom += Math.ceil(dY/2.f);


		doc.refreshFast();
	}

	public void shapeTypeUpdated() {
		// Line gets only the two corner handles at the ends of its diagonal, Oval only the four
		// edge handles, and Rectangle all eight.
		useHandleBL = useHandleTR = useHandleBR = useHandleTL = useHandleB = useHandleT = useHandleR = useHandleL = false;
		if ("Line".equals(type)) {
			useHandleBR = useHandleTL = true;
		} else if (type.startsWith("Oval")) {
			useHandleB = useHandleT = useHandleR = useHandleL = true;
		} else {
			useHandleBL = useHandleTR = useHandleBR = useHandleTL = useHandleB = useHandleT = useHandleR = useHandleL = true;
		}

		// hide options not available for this type of shape
		if (marginMnu != null) {
			cornerRoundnessMnu.setVisible(type.equals("Rectangle"));
			strokeColorMnu.setVisible(!type.equals("Line"));
			sweepMnu.setVisible(type.equals("Oval"));
			startAngleMnu.setVisible(type.equals("Oval"));
			sweepAngleMnu.setVisible(type.equals("Oval"));
			// Lets the builder re-lay out the menu after the visibility changes.
			mb.updateAfterItemsToggledVisibility();
		}
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// draw layers of current tab
		args.draw(doc.getLayers());

		Canvas surface = args.surface;
		// draw shape
		RectF surfaceSelection = args.painter.getSurfaceRectF(Geom.sort(selection));

		readVals(surfaceSelection);

		if(surfaceSelection != null) {
			shapePaint.setStrokeWidth(strokeWidth);
			shapePaint.setAntiAlias(true);
			// The fill pass runs first and the stroke is drawn over it. The break skips the stroke
			// pass when hasStroke is false, so a Line is drawn once, in the fill color, with
			// strokeWidth as its thickness.
			for (boolean drawStroke : new boolean[]{false, true}) {
				if (drawStroke && !hasStroke)
					break;
				shapePaint.setStyle(drawStroke ? Paint.Style.STROKE : Paint.Style.FILL);
				shapePaint.setColor(drawStroke ? strokeColor : color);
				if (type.equals("Rectangle")) {
					if (cornerRoundness > 0) {
						// For example, 0.25 on a 200x100 surface rect gives a radius of 0.25 * 100
						// / 2 = 12.5.
						float crad = (float)(cornerRoundness * Math.min(surfaceSelection.width(), surfaceSelection.height()) / 2.);
						surface.drawRoundRect(surfaceSelection, crad, crad, shapePaint);
					} else
						surface.drawRect(surfaceSelection, shapePaint);
				} else if (type.equals("Oval")) {
					// With useCenter true, a partial sweep draws a pie wedge; the defaults 0 and
					// 360 give a full oval.
					surface.drawArc(surfaceSelection, startAngle, sweepAngle, true, shapePaint);
				} else if (type.equals("Line")) { // the diagonal follows the unsorted selection's direction
					// The XOR is true when exactly one axis is flipped. For example, left 100,
					// right 20, top 10, bottom 80 (flipped horizontally only) draws from the
					// sorted rect's top-right to its bottom-left, i.e. from (100,10) to (20,80).
					if((selection.left > selection.right) ^ (selection.top > selection.bottom)) {
						surface.drawLine(surfaceSelection.right, surfaceSelection.top, surfaceSelection.left, surfaceSelection.bottom, shapePaint);
					} else {
						surface.drawLine(surfaceSelection.left, surfaceSelection.top, surfaceSelection.right, surfaceSelection.bottom, shapePaint);
					}
				} else {
					// Shown on each pass of every draw while the type is unrecognized.
					doc.frag.msg("Error: invalid type");
				}
			}
		}

		// Drawn last so the handles sit on top of the shape.
		drawHandlers(doc, args);
	}
	@Override
	public void execute(BEDocument doc, boolean fastRender, Object[] params) {
		// The casts fix the params layout: a String, three Integers, a Boolean, an Integer, a
		// Float, then an Integer. A caller that passes a different order or type fails here with a
		// ClassCastException.
		ShapeCommand shapeCommand = new ShapeCommand(doc, selection, (String)params[0], (Integer) params[1], (Integer) params[2], (Integer) params[3], (Boolean) params[4], (Integer) params[5], (Float) params[6], (Integer) params[7]);
		doc.executeCommand(shapeCommand);
		// Reads lastExecutionInfo, which is available only after executeCommand has run the
		// command.
		doc.layersHistory.setSelectedLayer(shapeCommand.lastExecutionInfo.newLayer);
	}

	@Override
	public void initInterface(boolean initialize) {

	}

	private void readVals(RectF surfaceSelection) {
		// A stroke is drawn only when its width is positive, its color is not fully transparent,
		// and the shape is not a Line.
		hasStroke = strokeWidth > 0 && Color.alpha(strokeColor) > 0 && !type.equals("Line");
	}

	/**
	 * Keeps mb so shapeTypeUpdated can re-lay out the menu later. With reset, defaults are
	 * restored before the items are built, so the items show the default values.
	 */
	public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {

		final BEDocument tab = frag.getCurTab();
		this.mb = mb;
		if(reset)
			reset(tab);

		mb.add(new SpinnerMenu(frag.t(R.string.Shape), type).
				add(frag.t(R.string.Rectangle), "Rectangle", R.drawable.ic_crop_16_9_black_24dp).
				add(frag.t(R.string.Oval), "Oval", R.drawable.ic_data_usage_black_24dp).
				add(frag.t(R.string.Line), "Line", R.drawable.ic_line_black_24dp).
				setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position, String label) {
						// Spinner changes are ignored while the fragment reports that no new
						// action is allowed.
						if (!frag.noNewActionAllowed()) {
							type = label;
							shapeTypeUpdated();
							tab.refreshFast();
						}
					}
				}));

		mb.add(new BeColorMenu(frag.t(R.string.Fill_Color), R.drawable.ic_format_color_fill_black_24dp, color, frag.activity, new ColorMenu.OnColorChangedListener() {
			@Override
			public void onChanged(int newColor) {
				// Only the field changes; the preview picks up the new color on its next draw.
				color = newColor;
			}
		}, BEFragment.getOnShowColorPopupWindowListener(tab)));


		mb.add(marginMnu = new SubMenu(frag.t(R.string.Margin), R.drawable.ic_corner_black_24dp).
				add(cornerRoundnessMnu = new BeSeekbarMenu(frag.t(R.string.Round_Corner), R.drawable.ic_corner_black_24dp, frag.activity, cornerRoundness, 0, 1, true, 0, null, new SeekbarMenu.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						cornerRoundness = newValue;
					}
				})).
				add(strokeColorMnu = new BeColorMenu(frag.t(R.string.Stroke_Color), R.drawable.ic_border_color_black_24dp, strokeColor, frag.activity, new ColorMenu.OnColorChangedListener() {
					@Override
					public void onChanged(int newColor) {
						strokeColor = newColor;
					}
				}, BEFragment.getOnShowColorPopupWindowListener(tab))).
				add(strokeWidthMnu = new BeSeekbarMenu(frag.t(R.string.Stroke_Width), R.drawable.ic_view_array_black_24dp, frag.activity, strokeWidth, 0, 100, false, 0, null, new SeekbarMenu.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						// The seekbar value is truncated to whole pixels.
						strokeWidth = (int) newValue;
					}
				}))
				);


		mb.add(sweepMnu = new SubMenu(frag.t(R.string.Sweep), R.drawable.ic_data_usage_black_24dp).
				add(sweepAngleMnu = new BeSeekbarMenu(frag.t(R.string.Sweep_Angle), R.drawable.ic_rotate_left_black_24dp, frag.activity, sweepAngle, 0, 360, false, 0, null, new SeekbarMenu.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						sweepAngle = (int) newValue;
					}
				})).
				add(startAngleMnu = new BeSeekbarMenu(frag.t(R.string.Start_Angle), R.drawable.ic_replay_black_24dp, frag.activity, startAngle, 0, 360, false, 0, null, new SeekbarMenu.OnChangedListener() {
					@Override
					public void onChanged(double newValue) {
						startAngle = (int) newValue;
					}
				}))
				);


		mb.add(new MoreSubMenu().add(
				new SeekbarsSubMenu("Size", R.drawable.ic_photo_size_select_large_black_24dp).
						add(widthMnu = new BeSeekbarMenu(frag.t(R.string.Width), R.drawable.ic_swap_horiz_black_24dp, frag.activity, (double) selection.width(), 1, doc.getPainter().getCanvasRect().width() * 2, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double newValue) {

								// Unlike setSize, which keeps the center, this keeps the left edge
								// fixed and moves only the right edge.
								selection.right = selection.left + (int) newValue;
							}
						})).
						add(heightMnu = new BeSeekbarMenu(frag.t(R.string.Height), R.drawable.ic_swap_vert_black_24dp, frag.activity, (double) selection.height(), 1, doc.getPainter().getCanvasRect().height() * 2, false, 0, null, new SeekbarMenu.OnChangedListener() {
							@Override
							public void onChanged(double newValue) {
								selection.bottom = selection.top + (int) newValue;
							}
						}))
				)
						.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The reset goes through the fragment's action dispatch rather
								// than calling reset directly.
								frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
								return true;
							}
						}, null))
		);
	}
}
