/*
 * Edits and previews one image filter. buildMenu reads the chosen filter's property list from the
 * fragment, seeds up to nine parameter slots from the current values or from a preset, and adds
 * one menu control per property. Each control's listener writes its slot through setValue and
 * calls refreshFast. After that, draw wraps the name and slots in a FiltersCommand and hands it to
 * fastPreview on every non-draft render. buildMenu or setValues must run before any preview
 * appears, because draw skips the filter while the name is null. Pan and zoom gestures are passed
 * on or withheld according to the selected filter's type.
 */
package com.zalvotec.BitmapEditor.tool;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.Filter;
import com.zalvotec.BitmapEditor.FilterProperty;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.Locale;

public class FiltersTool extends Tool implements IColoredTool {

	/**
	 * Null until buildMenu or setValues names a filter; while it is null, draw shows only the
	 * layers and getValues returns null.
	 */
	private String filterName;
	/**
	 * Nine parameter slots, indexed 0 to 8 in the order of the filter's properties; buildMenu
	 * fills them with Boolean, Integer or Float values depending on the property type.
	 */
	private Object value0 = 0;
	private Object value1 = 0;
	private Object value2 = 0;
	private Object value3 = 0;
	private Object value4 = 0;
	private Object value5 = 0;
	private Object value6 = 0;
	private Object value7 = 0;
	private Object value8 = 0;

	public FiltersTool(BEDocument doc)
	{
		super(doc);
	}

	MenuBuilder mb;

	/**
	 * Refreshes on lift only while the fragment's color picker is active, so the preview redraws
	 * after a touch made with the picker showing.
	 */
	@Override
	public void touchUp(BEDocument doc, MotionEvent event) {
		if(frag.activeColorPicker != null && frag.activeColorPicker.isPickerActive())
			doc.refreshFast();
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// Draft renders skip building the filter command, so only full renders pay for the filter
		// preview; the layers are drawn in both cases.
		if(filterName != null && args.type != BELayer.RenderType.DRAFT) {
			FiltersCommand fc = new FiltersCommand(doc, filterName, value0, value1, value2, value3, value4, value5, value6, value7, value8);
			args.fastPreview(fc);
		}

		args.draw(doc.getLayers());
	}

	@Override
	public void panAndZoom(BEDocument doc, float panX, float panY, float zoom) {
		int filterType = getSelectedFilterType();
		boolean canPan = _filterTypeCanPan(filterType);
		boolean canZoom = _filterTypeCanZoom(filterType);
		// Type 3 blocks both pan and zoom, so the base call is skipped. Type 2 allows pan only, so
		// zoom goes on as -1. Any other type, including -1 when no filter is chosen, passes all
		// values through.
		if(canPan || canZoom)
			super.panAndZoom(doc, !canPan ? 0 : panX, !canPan ? 0 : panY, !canZoom ? -1 : zoom);
	}

	@Override
	public void endPanAndZoom(BEDocument doc) {
		int filterType = getSelectedFilterType();
		if(_filterTypeCanPan(filterType) || _filterTypeCanZoom(filterType))
			super.endPanAndZoom(doc);
	}

	@Override
	public void rebuildViews() {
	}

	protected boolean _filterTypeCanPan(int filterType) {
		return filterType != 3;
	}

	protected boolean _filterTypeCanZoom(int filterType) {
		return filterType != 3 && filterType != 2;
	}

	protected int getSelectedFilterType() {
		int result = -1;

		if(doc != null && doc.frag != null) {
			// chosen_details_filter_id takes precedence over selected_filter_id whenever it is not
			// negative; when both are negative the result stays -1.
			int chosen_details_filter_id = doc.frag.chosen_details_filter_id >= 0 ? doc.frag.chosen_details_filter_id : doc.frag.selected_filter_id;
			if(chosen_details_filter_id >= 0) {
				Filter selFilter = doc.frag.allFilters.get(chosen_details_filter_id);
				result = selFilter.type;
			}
		}
		return result;
	}

	/**
	 * Replaces the name and all nine slots at once and refreshes, unlike setValue, which leaves
	 * the refresh to its caller.
	 */
	public void setValues(BEDocument doc, String filterName, Object value0, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6, Object value7, Object value8) {
		this.filterName = filterName;
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
		this.value5 = value5;
		this.value6 = value6;
		this.value7 = value7;
		this.value8 = value8;
		doc.refreshFast();
	}

	/**
	 * An index outside 0 to 8 changes nothing. There is no refresh here because buildMenu calls
	 * this while building controls, and the listeners refresh afterwards themselves.
	 */
	public void setValue(BEDocument doc, int index, Object value) {
		if(index == 0)
			this.value0 = value;
		if(index == 1)
			this.value1 = value;
		if(index == 2)
			this.value2 = value;
		if(index == 3)
			this.value3 = value;
		if(index == 4)
			this.value4 = value;
		if(index == 5)
			this.value5 = value;
		if(index == 6)
			this.value6 = value;
		if(index == 7)
			this.value7 = value;
		if(index == 8)
			this.value8 = value;
	}

	public Object[] getValues() {
		return filterName == null ? null : new Object[] {value0, value1, value2, value3, value4, value5, value6, value7, value8};
	}

	/**
	 * Colors are kept in the value slots rather than as one tool color, so reading one this way
	 * throws.
	 */
	@Override
	public int getColor() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The new color is not stored here; the color controls write their slots directly, and this
	 * only re-applies the fragment's effects.
	 */
	@Override
	public void setColor(int newColor) {
		doc.frag.applyEffects();// apply with new color params
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "{Filter %s}", filterName);
	}

	@Override
	public String getDebugInfo() {
		return "name=" + filterName + "|sel=" + (doc != null && doc.frag != null ? doc.frag.chosen_details_filter_id : "?") + "|"
			+ value0 + ";" + value1 + ";" + value2 + ";" + value3 + ";" + value4 + ";" + value5 + ";" + value6 + ";" + value7 + ";" + value8;
	}

	/**
	 * Only refreshes; the slots themselves return to preset values when buildMenu runs with reset
	 * set.
	 */
	public void reset(BEDocument doc) {
		doc.refreshFast();
	}

	public void buildMenu(final BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean reset) {
		final BEDocument tab = frag.getCurTab();

		this.mb = mb;
		if(reset) {
			reset(tab);
		}

		SubMenu subMnu = mb;
		// buildMenu needs a chosen filter; a negative id stops here with an Error instead of
		// reaching allFilters.get.
		if(frag.chosen_details_filter_id < 0)
			throw new Error("invalid frag.chosen_details_filter_id=" + frag.chosen_details_filter_id);
		final Filter filter = frag.allFilters.get(frag.chosen_details_filter_id);

		// Existing values are reused only when the menu is rebuilt for the filter that is already
		// current. Switching filters compares against the old name, gets null and so falls back to
		// presets. filterName is updated after this check, and that order is what makes the
		// comparison work.
		final Object[] filterValues = filter.name.equals(filterName) ? frag.toolFilters.getValues() : null;
		filterName = filter.name;
		for(int i = 0; i < filter.properties.length; i++) {
			final FilterProperty prop = filter.properties[i];
			final int index = i;
			// Current values are kept unless reset is requested or there are none for this filter,
			// in which case the preset is used. filterValues has nine slots, so a filter with more properties
			// would index past the array.
			String valueStr = !reset && filterValues != null ? String.valueOf(filterValues[i]) : filter.getPresetParamAsString(frag.selected_filter_preset_id, i);
			// Each branch stores the parsed starting value with setValue before creating its
			// control, so the first preview already matches what the menu shows.
			if(prop.type == FilterProperty.Type.BOOL) {
				boolean dafaultValue = FilterProperty.isTruthy(valueStr);
				setValue(tab, i, dafaultValue);
				subMnu.add(new CheckMenu(Str.capitalize(prop.name), prop.icon, dafaultValue, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						FiltersTool.this.setValue(tab, index, item.isChecked());
						FiltersTool.this.doc.refreshFast();
						return false;
					}
				}, null));
			} else if(prop.type == FilterProperty.Type.COLOR) {
				int dafaultValue = Integer.parseInt(valueStr);
				setValue(tab, i, dafaultValue);
				subMnu.add(new BeColorMenu(Str.capitalize(prop.name), prop.icon, dafaultValue, frag.activity, new ColorMenu.OnColorChangedListener() {

					@Override
					public void onChanged(int newColor) {
						FiltersTool.this.setValue(tab, index, newColor);
						FiltersTool.this.doc.refreshFast();
					}
				}, BEFragment.getOnShowColorPopupWindowListener(tab)));
			} else if(prop.type == FilterProperty.Type.LIST) {
				int dafaultValue = Integer.parseInt(valueStr);
				setValue(tab, i, dafaultValue);

				// The stored value is a position in this comma-separated list; for listValues
				// "a,b,c" and a value of 1, the spinner starts on "b".
				String[] values = prop.listValues.split(",");
				SpinnerMenu spinMnu = new SpinnerMenu(Str.capitalize(prop.name), prop.icon, values[dafaultValue]);
				for(String val : values)
					spinMnu.add(val, 0);
				spinMnu.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int position, String newValue) {
						// Selections made while the fragment refuses new actions are dropped,
						// leaving the slot and the preview unchanged.
						if(!frag.noNewActionAllowed()) {
							FiltersTool.this.setValue(tab, index, position);
							FiltersTool.this.doc.refreshFast();
						}
					}
				});
				subMnu.add(spinMnu);

			} else {
				float dafaultValue = Float.parseFloat(valueStr);
				setValue(tab, i, dafaultValue);

				// Percentage types get the percent flag and a % unit, ANGLE and PIXELS get their
				// own units, and any other numeric type shows no unit.
				boolean isPerc = prop.type == FilterProperty.Type.PERC || prop.type == FilterProperty.Type.GEOM_PERC;
				String unit = null;
				if(prop.type == FilterProperty.Type.PERC || prop.type == FilterProperty.Type.GEOM_PERC)
					unit = "%";
				if(prop.type == FilterProperty.Type.ANGLE)
					unit = "°";
				if(prop.type == FilterProperty.Type.PIXELS)
					unit = "px";
				subMnu.add(new BeSeekbarMenu(Str.capitalize(prop.name), prop.icon, prop.tint, frag.activity, dafaultValue, prop.min, prop.max, isPerc, 0, unit,
					new SeekbarMenu.OnChangedListener() {

					@Override
					public void onChanged(double newValue) {
						FiltersTool.this.setValue(tab, index, (float) newValue);
						FiltersTool.this.doc.refreshFast();
					}
				}));
			}
		}

		// preview
		MoreSubMenu moreSubMnu = new MoreSubMenu();
		mb.add(moreSubMnu);
		moreSubMnu.add(frag.effectsPreviewMnu = new CheckMenu(frag.t(R.string.Preview), R.drawable.ic_compare_black_24dp, frag.effects_preview, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean result = false;

				if(!frag.noNewActionAllowed()) {
					// With no filter chosen or selected, the preview cannot be toggled and the
					// user gets a prompt instead; in both cases the click is logged and consumed.
					if(frag.chosen_details_filter_id == -1 && frag.selected_filter_id == -1)
						AH.msg(frag.activity, frag.t(R.string.alert_select_desired_effect));
					else {
						frag._toggleEffectsPreview(menuItem.isChecked());
						tab.refreshFast();
					}

					frag.logOptionsMenuSelected("Preview");
					result = true;
				}
				return result;
			}
		}, new ButtonMenu.OnMenuItemCreatedListener() {
			@Override
			public void onMenuItemCreated(MenuItem mi, View actionView) {
			}
		}));

		moreSubMnu.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
				return true;
			}
		}, null));
	}
}
