/*
 * Registers the maximum filter as an advanced editor tool with a single preset and no adjustable
 * settings. The Info creates the tool, and the bottom menu is handed back exactly as received.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MaximumFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MaximumTool extends FilterTool<MaximumFilter>
{
	public static final long serialVersionUID = 6015847437322429194L;

	public static Info<MaximumFilter> getNewInfo() {
		return new Info<MaximumFilter>(R.string.t_Maximum, "Maximum", "7") {

			private static final long serialVersionUID = 1670669381911304273L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MaximumFilter> preset) {
				return new MaximumTool(layer, preset);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}


			@NonNull
			@Override
			public Filter.PresetBase<MaximumFilter>[] getPresets() {
				// The one preset takes only a label and a name, with no values to set.
				return new MaximumFilter.Preset[]{
					new MaximumFilter.Preset(R.string.t_Maximum, "Maximum"),

				};
			}
		};
	}


	/**
	 * Each new tool gets a fresh Info from getNewInfo, not the instance whose createTool made it.
	 */
	private MaximumTool(Layer layer, Filter.PresetBase<MaximumFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	/**
	 * No options are added, so the menu the caller built is returned unchanged.
	 */
	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		return m;
	}
}
