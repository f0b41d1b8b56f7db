/*
 * Registers the median filter as an advanced editor tool with one preset and nothing to adjust.
 * The Info creates the tool, whose bottom menu passes the caller's builder straight back.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MedianFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MedianTool extends FilterTool<MedianFilter> {

	public static final long serialVersionUID = 7801452690178478497L;

	public static Info<MedianFilter> getNewInfo() {
		return new Info<MedianFilter>(R.string.t_Median, "Median", "7") {

			private static final long serialVersionUID = 7074311425385525389L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MedianFilter> preset) {
				return new MedianTool(layer, preset);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}


			@NonNull
			@Override
			public Filter.PresetBase<MedianFilter>[] getPresets() {
				// The lone preset carries just its label and name, with no parameters.
				return new MedianFilter.Preset[]{
					new MedianFilter.Preset(R.string.t_Median, "Median"),

				};
			}
		};
	}


	/**
	 * Reached only through createTool; a fresh Info is built for the tool instead of reusing the
	 * factory's.
	 */
	private MedianTool(Layer layer, Filter.PresetBase<MedianFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	/**
	 * Contributes no controls, so the caller's menu comes back untouched.
	 */
	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		return m;
	}
}
