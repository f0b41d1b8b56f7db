/*
 * Edits the selected layer's position, alpha and overlay from menu controls, reusing MoveTool's
 * dragging but with drags only previewed. Every control change writes one of the four public
 * fields and calls updateMove, which previews a LayerPropertiesCommand built from all four.
 * buildMenu installs a SelectionListener that MoveTool calls during drags, keeping the Left and
 * Top seekbars in step with the layer. reset copies the fields back from the fragment's
 * prevLayerState.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Rect;
import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

public class LayerPropertiesTool extends MoveTool {
	public int x;
	public int y;
	public float alpha;
	public int overlay;

	public LayerPropertiesTool(BEDocument doc) {
		super(doc);

		// With this false, MoveTool's touch handlers skip applyPreviewCommand, so drags stay
		// previews.
		executeEachMove = false;
	}

	public LayerPropertiesTool(BEDocument doc, SelectionListener lis) {
		super(doc, lis);

		executeEachMove = false;
	}

	/**
	 * Taps never change the selected layer, so the layer being edited stays fixed while this tool
	 * is active.
	 */
	@Override
	protected boolean allowLayerMouseSelectionChange() {
		return false;
	}

	public void reset(BEDocument doc) {
		x = frag.prevLayerState.x;
		y = frag.prevLayerState.y;
		alpha = frag.prevLayerState.alpha;
		overlay = frag.prevLayerState.overlay;
		updateMove();
	}

	MenuBuilder mb;
	BeSeekbarMenu leftSeekMnu, topSeekMnu;

	public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
		BEDocument tab = frag.getCurTab();

		this.mb = mb;
		if(reset)
			reset(tab);

		final BEDocument tab_fin = tab;

		int w = tab.getWidth();
		int h = tab.getHeight();
		// overlay is a mode; one the list does not name (1) shows as the first entry.
		SpinnerMenu spinMnu = new SpinnerMenu("Overlay", R.drawable.ic_layers_black_24dp, BEDocument.AllOverlayNames[Math.max(0, BEDocument.getOverlayIndex(overlay))]);
		for(String val : BEDocument.AllOverlayNames)
			spinMnu.add(val, 0);
		spinMnu.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final int position, String newValue) {
				// Overlay changes are ignored while actions are blocked, and only produce a
				// warning when no layer is selected.
				if(!frag.noNewActionAllowed()) {
					if(tab_fin.getSelectedLayer() == null)
						frag.msg(frag.t(R.string.no_layer_selected));
					else {
						overlay = BEDocument.getOverlay(position);
						updateMove();
					}
				}
			}
		});

		mb.add(leftSeekMnu = new BeSeekbarMenu(frag.t(R.string.Left), R.drawable.ic_swap_horiz_black_24dp, frag.activity, x, -w, w * 2, false, 0, null, new SeekbarMenu.OnChangedListener() {
						@Override
						public void onChanged(double newValue) {
							x = (int) newValue;
							updateMove();
						}
					})
				).add(topSeekMnu = new BeSeekbarMenu(frag.t(R.string.Top), R.drawable.ic_swap_vert_black_24dp, frag.activity, y, -h, h * 2, false, 0, null, new SeekbarMenu.OnChangedListener() {
			@Override
			public void onChanged(double newValue) {
				y = (int) newValue;
				updateMove();
			}
		})).add(new BeSeekbarMenu(frag.t(R.string.Alpha), R.drawable.ic_visibility_black_24dp, frag.activity, alpha, 0, 1.0, true, 0, null, new SeekbarMenu.OnChangedListener() {
			@Override
			public void onChanged(double newValue) {
				alpha = (float) newValue;
				updateMove();
			}
		})).add(spinMnu)
				.add(new MoreSubMenu().add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
				return true;
			}
		}, null)));

		// Replaces any listener given to the constructor; MoveTool.touchMove passes a zero-size
		// Rect at the new position, so only left and top are read.
		lis = new SelectionListener() {

			@Override
			public void onSelectionChanged(Rect bounds) {
				if(!frag.noNewActionAllowed()) {
					if(tab_fin.getSelectedLayer() == null)
						;// no layer selected: nothing to update
					else {
						leftSeekMnu.setValue(bounds.left);
						topSeekMnu.setValue(bounds.top);
					}
				}
			}
		};
	}

	/**
	 * Does nothing while the fragment blocks actions, warns when no layer is selected, and returns
	 * quietly without a current tab. Any Throwable from building or previewing the command is
	 * printed and reported as an invalid position.
	 */
	public void updateMove() {
		if(!frag.noNewActionAllowed()) {
			if(doc.getSelectedLayer() == null)
				frag.msg(frag.t(R.string.no_layer_selected));
			else if(!frag.hasCurTab())
				return;
			else {
				try {
					doc.previewCommand(new LayerPropertiesCommand(doc, x, y, alpha, overlay));
				} catch(Throwable e) {
					e.printStackTrace();
					frag.msg(frag.t(R.string.alert_invalid_position));
				}
			}
		}
	}
}
