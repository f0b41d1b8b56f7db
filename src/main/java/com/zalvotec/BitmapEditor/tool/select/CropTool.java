/*
 * Rectangle-selection tool that crops, deletes, separates or duplicates an area of the selected
 * layer, or of the whole document when no layer is selected. The selection is tracked as margins
 * from the layer edges (left, top, right, bottom) plus width and height. The options menu's
 * seekbars edit these fields and push a new rectangle through updateSelection. The selection
 * listener does the reverse: it turns dragged bounds back into the fields and seekbar values, so
 * it relies on buildMenu having created the seekbars. execute hands the rectangle to CropCommand
 * for Crop and to SelectionSeparateCommand for every other type.
 */
package com.zalvotec.BitmapEditor.tool.select;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class CropTool extends AbstractEditRectSelectionTool {

	public static enum SelectionType {Crop, Delete, Separate, Duplicate}
	
	/**
	 * type is the action currently chosen in the menu; reset restores it to defaultType.
	 */
	public SelectionType type, defaultType = SelectionType.Crop;
	
	/**
	 * right and bottom are distances from the layer's right and bottom edges, so right = layerW -
	 * left - width. The layer fields hold the selected layer's position and size, or the document
	 * size when no layer is selected.
	 */
	int left, top, right, bottom, width, height, layerL, layerT, layerR, layerB, layerW, layerH;
	BeSeekbarMenu widthMnu, heightMnu, leftMnu, topMnu, rightMnu, bottomMnu;
	CheckMenu cropCheckMenu, deleteCheckMenu, separateCheckMenu, duplicateCheckMenu;
	MenuBuilder mb;
	
	public CropTool(final BEDocument doc, SelectionType type) {
		super(doc, null);
		defaultType = type;
		this.type = type;
		// Converts absolute bounds into layer-relative margins. For example, a layer at x=10 with
		// width 100 and bounds left=30, width=50 gives left=20 and right=100-20-50=30.
		selListener = new SelectionListener() {
			@Override
			public void onSelectionChanged(Rect bounds) {
				D.w("bounds=" + bounds);
				D.w("bounds.width()=" + bounds.width());
				left = bounds.left - layerL;
				top = bounds.top - layerT;
				width = bounds.width();
				height = bounds.height();
				right = layerW - left - width;
				bottom = layerH - top - height;
				widthMnu.setValue(width);
				heightMnu.setValue(height);
				leftMnu.setValue(left);
				topMnu.setValue(top);
				rightMnu.setValue(right);
				bottomMnu.setValue(bottom);
				doc.refreshFast();
			}
		};
	}
	
	public CropTool(BEDocument doc) {
		this(doc, SelectionType.Crop);
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		BEPainter painter = args.painter;
		args.draw(doc.getUnselectedLayers());

		boolean drawPreview = doc.getSelectedLayer() != null;
		// Draws the other layers normally, then draws the selected layer only inside the selection
		// so the area outside it is left out.
		if(drawLayerPreview && drawPreview) {
			BELayer layer = doc.getSelectedLayer();

			// Sorting normalises a rectangle dragged backwards before it is clipped to the layer.
			Rect layerSelection = Geom.intersect(Geom.sort(selection), layer.getCanvasRect());

			RectF cIntrRect = painter.getCanvasVisRectF(new RectF(layerSelection));
			if(Geom.area(cIntrRect) > 0) {
				Rect sIntrRect = painter.getSurfaceRenderRect(cIntrRect);
				BEPainter.Rendering lastRend = layer.getLastRendering();
				// A cached rendering is reused only when it exists and was made at the current
				// zoom, and only if it covers the visible intersection.
				boolean canUseLastRender = lastRend.rect != null && lastRend.zoom == painter.getViewZoom();
				RectF cLastRendRect = canUseLastRender ? layer.getCanvasRectF(lastRend.rect) : null;
				if(canUseLastRender && cLastRendRect.contains(cIntrRect)) {
					Rect sLastRendRect = Geom.round(painter.getSurfaceRectF(cLastRendRect));
					// Converts the target rectangle into coordinates inside the cached bitmap, so
					// only that part of the bitmap is copied.
					Rect srIntRect = Geom.relative(sIntrRect, sLastRendRect);
					args.surface.drawBitmap(
							
									LogBitmap.getBitmap(lastRend.getBitmap()), 
									srIntRect, sIntrRect, Tool.EMPTY_PAINT);
				} else {
					// Otherwise renders just the intersection at fast quality and draws it at the
					// intersection's top-left corner.
					BEPainter.Rendering rend = painter.renderLayer(layer, cIntrRect, new BEPainter.RenderOpts(BELayer.RenderType.FAST));
					if(rend != null)
						args.surface.drawBitmap(LogBitmap.getBitmap(rend.getBitmap()), sIntrRect.left, sIntrRect.top, Tool.EMPTY_PAINT);
				}
			}
		}

		// Handles are drawn last so they stay on top of the preview.
		drawHandlers(doc, args);
	}

	@Override
	public void rebuildViews() {
	}

	@Override
	public void execute(BEDocument doc, boolean fastRender, Object[] params) {
		// The flag passed to CropCommand is true when no layer is selected.
		if(type == SelectionType.Crop)
			doc.executeCommand(new CropCommand(doc, selection, (Boolean) (doc.getSelectedLayer() == null)));
		else {
			// Other types require params[0] and params[1] to be Booleans. The layer the command
			// produces then becomes the selected layer.
			SelectionSeparateCommand selCommand = new SelectionSeparateCommand(doc, selection,
																			(Boolean)params[0], (Boolean)params[1]);
			doc.executeCommand(selCommand);
			doc.layersHistory.setSelectedLayer(selCommand.lastExecutionInfo.newLayer);
			if( ! fastRender)
				doc.refreshFull();
		}
	}

	/**
	 * Sets the selection to the whole layer: all margins are zero and width and height equal the
	 * layer size.
	 */
	public void reset(BEDocument tab) {
		BELayer layer = doc.getSelectedLayer();
		layerL = layer != null ? layer.getX() : 0;
		layerT = layer != null ? layer.getY() : 0;
		layerW = layer != null ? layer.getWidth() : doc.getWidth();
		layerH = layer != null ? layer.getHeight() : doc.getHeight();
		layerR = layerL + layerW;
		layerB = layerT + layerH;
		type = defaultType;
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		width = layerW;
		height = layerH;
		setSelection(doc, new Rect(0, 0, layerW, layerH));
	}

	/**
	 * Keeps the current size and splits the free space evenly. With integer division any odd pixel
	 * goes to the right or bottom margin: layerW 101 and width 40 give left=30 and right=31.
	 */
	protected void centerCropSelection(BEDocument doc) {
		D.w("width=" + selection.width());
		width = selection.width();
		height = selection.height();
		left = (layerW - width) / 2;
		top = (layerH - height) / 2;
		right = layerW - left - width;
		bottom = layerH - top - height;
		updateSelection();
	}

	/**
	 * Builds the rectangle only from left, top, width and height, so callers must update those
	 * fields before calling.
	 */
	protected void updateSelection() {
		setSelection(doc, new Rect(left, top, left + width, top + height));
	}


	/**
	 * Each click applies only when the item ends up checked and the fragment allows a new action.
	 */
	public CheckMenu newTypeButtonMenu(final BEDocument tab, final SelectionType selType, int icon, final SelectionType selectedType) {
		return new CheckMenu(frag.t(selType.toString()), icon, selType == selectedType, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(item.isChecked() && ! frag.noNewActionAllowed()) {
					type = selType;
					updateTypeMenus();
					tab.refreshFast();
				}
				return true;
			}
		}, null);
	}

	/**
	 * Unchecks every type except the current one, so only one type is shown as chosen.
	 */
	protected void updateTypeMenus() {
		if(type != SelectionType.Crop)
			cropCheckMenu.setChecked(doc.activity, false);
		if(type != SelectionType.Delete)
			deleteCheckMenu.setChecked(doc.activity, false);
		if(type != SelectionType.Separate)
			separateCheckMenu.setChecked(doc.activity, false);
		if(type != SelectionType.Duplicate)
			duplicateCheckMenu.setChecked(doc.activity, false);
	}

	/**
	 * The seekbars take their start values and ranges from the current fields, so reset runs
	 * first. Margins range over ±layer size and sizes over ±twice the layer size.
	 */
	public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
		final BEDocument tab = frag.getCurTab();
		this.mb = mb;
		if(reset)
			reset(tab);

		mb.
				add(cropCheckMenu = newTypeButtonMenu(tab, SelectionType.Crop, R.drawable.ic_crop_black_24dp, type)).
				add(deleteCheckMenu = newTypeButtonMenu(tab, SelectionType.Delete, R.drawable.ic_delete_black_24dp, type)).
				add(separateCheckMenu = newTypeButtonMenu(tab, SelectionType.Separate, R.drawable.abc_ic_menu_cut_mtrl_alpha, type)).
				add(duplicateCheckMenu = newTypeButtonMenu(tab, SelectionType.Duplicate, R.drawable.abc_ic_menu_copy_mtrl_am_alpha, type)).

			/*
			0--------1----------> X
			|        |
			|        |
			2--------3
			|
			Y       V
			*/
			add(new MoreSubMenu().

				add(new ButtonMenu(frag.t(R.string.Center),
						R.drawable.ic_filter_center_focus_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem mnu) {
						centerCropSelection(tab);
						AH.msg(frag.activity, "Selection was centered");
						return true;
					}
				}, null)).

				add(new SeekbarsSubMenu(frag.t(R.string.Position), R.drawable.ic_gps_fixed_black_24dp).

					add(leftMnu = new BeSeekbarMenu("Left", R.drawable.ic_keyboard_arrow_left_black_24dp, frag.activity, left,
							-layerW, layerW, false, 0, null, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							// Moving the left edge keeps the right margin fixed and changes the
							// width. With layerW 100, right=10 and left=30, the width becomes 60.
							left = (int) newValue;
							width = layerW - left - right;
							updateSelection();
						}
					})).

					add(rightMnu = new BeSeekbarMenu(frag.t(R.string.Right), R.drawable.ic_keyboard_arrow_right_black_24dp, frag.activity, right,
							-layerW, layerW, false, 0, null, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							right = (int) newValue;
							width = layerW - left - right;
							updateSelection();
						}
					})).

					add(topMnu = new BeSeekbarMenu(frag.t(R.string.Top), R.drawable.ic_keyboard_arrow_up_black_24dp, frag.activity, top,
							-layerH, layerH, false, 0, null, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							top = (int) newValue;
							height = layerH - top - bottom;
							updateSelection();
						}
					})).

					add(bottomMnu = new BeSeekbarMenu(frag.t(R.string.Bottom), R.drawable.ic_keyboard_arrow_down_black_24dp, frag.activity, bottom,
							-layerH, layerH, false, 0, null, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							bottom = (int) newValue;
							height = layerH - top - bottom;
							updateSelection();
						}
					}))).

				add(new SeekbarsSubMenu(frag.t(R.string.Size), R.drawable.ic_photo_size_select_large_black_24dp).

					add(widthMnu = new BeSeekbarMenu(frag.t(R.string.Width), R.drawable.ic_swap_horiz_black_24dp, frag.activity, width,
							-layerW * 2, layerW * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							// Changing the width keeps the left edge in place and moves the right
							// margin instead.
							width = (int) newValue;
							right = layerW - left - width;
							updateSelection();
						}
					})).

					add(heightMnu = new BeSeekbarMenu(frag.t(R.string.Height), R.drawable.ic_swap_vert_black_24dp, frag.activity, height,
							-layerH * 2, layerH * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							height = (int) newValue;
							bottom = layerH - top - height;
							updateSelection();
						}
					}))).

				add(new ButtonMenu(frag.t(R.string.Reset),
						R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem mnu) {
						// Resetting is delegated to the fragment's ResetOptions action rather than
						// calling reset directly.
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						return true;
					}
				}, null)));
	}
}
