/*
 * Registers the minimum filter as an advanced editor tool with a single preset and no settings.
 * The Info builds the tool, and the tool's bottom menu is returned exactly as it was passed in.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MinimumFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MinimumTool extends FilterTool<MinimumFilter>
{
	public static final long serialVersionUID = 8399974340833656662L;

	public static Info<MinimumFilter> getNewInfo() {
		return new Info<MinimumFilter>(R.string.t_Minimum, "Minimum", "7") {


			private static final long serialVersionUID = -1340843810361801248L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MinimumFilter> preset) {
				return new MinimumTool(layer, preset);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}


			@NonNull
			@Override
			public Filter.PresetBase<MinimumFilter>[] getPresets() {
				// This preset has only a label and a name, so applying it sets no values.
				return new MinimumFilter.Preset[]{
					new MinimumFilter.Preset(R.string.t_Minimum, "Minimum"),

				};
			}
		};
	}


	/**
	 * Private, so only createTool builds these; each tool receives a newly made Info from
	 * getNewInfo.
	 */
	private MinimumTool(Layer layer, Filter.PresetBase<MinimumFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	/**
	 * No options are added; the menu built by the caller is returned as is.
	 */
	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		return m;
	}
}
