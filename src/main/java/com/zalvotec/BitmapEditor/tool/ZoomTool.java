/*
 * Provides the zoom tool's options menu and converts between zoom factors, percent text and a
 * seekbar progress scale. buildMenu records the current zoom, can restore it, and adds three
 * entries: a 100% button, a zoom seekbar from 0.01 to 16, and a More submenu holding Reset. onZoom
 * pushes later zoom changes back into that seekbar so it stays in step with the document.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;

public class ZoomTool extends Tool {
	/**
	 * Shifts progress up by one before the curve is applied. With progressMax 1599 the top of the
	 * bar gives (1600/100)^4/4096 = 16, plus the 0.01 floor.
	 */
	static public int progressOffset = 1;
	static public int progressMax = 1599;

	/**
	 * Zoom captured when the menu was last built; reset restores it.
	 */
	public float prevZoom = 1;
	BeSeekbarMenu zoomSeekMnu;
	MenuBuilder mb;

	public ZoomTool(BEDocument doc) { 
		super(doc);
	}

	static public float getZoomFromText(String text) {
		// Turns percent text into a factor, so "150" gives 1.5. Text that is not a number makes
		// Float.parseFloat throw NumberFormatException.
		return Float.parseFloat(text) / 100f;
	}

	static public String getTextFromZoom(float zoom) {
		return Integer.toString(Math.round(zoom * 100));
	}
	// progress maps to zoom on a 4th power curve, starting at 1%
	static public float getZoomFromProgress(int progress) {
		// Example: progress 799 gives (800/100)^4/4096 = 1, so the zoom is 1.01.
		return .01f + (float) Math.pow((progress + progressOffset) / 100f, 4f) / 4096f;
	}
	static public int getProgressFromZoom(float zoom) {
		// Inverse of getZoomFromProgress: zoom 1.01 gives (1*4096)^0.25 = 8, times 100 is 800, and
		// minus the offset is 799.
		return Math.round((float) Math.pow((zoom - .01f) * 4096f, .25f) * 100) - progressOffset;
	}

	public void reset(BEDocument doc) {
		doc.setZoom(prevZoom, true);
		doc.refreshFull();
	}
	
	public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
		final BEDocument tab = frag.getCurTab();
		this.mb = mb;
		// Captured before reset, so a reset here reapplies the zoom that was in effect when the
		// menu is built.
		prevZoom = tab.getViewZoom();
		if(reset)
			reset(tab);
		mb.add(new ButtonMenu("100%", R.drawable.ic_zoom_100_black_24dp, new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Returns false and leaves the zoom unchanged while the fragment
							// refuses new actions.
							if(frag.noNewActionAllowed())
								return false;
							frag.logOptionsMenuSelected("100%");
							tab.setZoom(1, true);
							return true;
						}
					}, null))
			.add(zoomSeekMnu = new BeSeekbarMenu(frag.t(R.string.Zoom), R.drawable.ic_zoom_in_black_24dp, frag.activity, tab.getViewZoom(), .01, 16, true, 0, null, new SeekbarMenu.OnChangedListener(){
						@Override
						public void onChanged(double newValue) {
							// The seekbar reports a double, which is narrowed to the float zoom.
							tab.setZoom((float)newValue, true);
						}
					}))
			.add(new MoreSubMenu()
					.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										// Reset goes through the fragment's action dispatch
										// instead of calling reset here.
										frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu); 
										return true;
									}
								}, null))
				);
	}
	
	@Override
	public void onZoom(BEDocument doc) {
		// Null until buildMenu runs, so zoom changes before the menu exists are ignored.
		if(zoomSeekMnu != null)
			zoomSeekMnu.setValue(doc.getViewZoom());
	}
}
