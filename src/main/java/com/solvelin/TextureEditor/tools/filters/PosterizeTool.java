/*
 * Builds the posterize filter tool: a static factory returns an Info with five presets and a tool
 * creator. Each tool's bottom menu holds one integer option bound to the filter's level count
 * u_noLevels, with the tool as its listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PosterizeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class PosterizeTool extends FilterTool<PosterizeFilter> {

	public static final long serialVersionUID = -7946009577478342725L;

	public static Info<PosterizeFilter> getNewInfo() {
		return new Info<PosterizeFilter>(R.string.t_Posterize, "Posterize", "3") {

			private static final long serialVersionUID = 6928146798893393088L;

			@Override
			@NonNull
			public FilterTool<PosterizeFilter> createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PosterizeFilter> preset) {
				return new PosterizeTool(layer, preset);
			}

			@Override
			@NonNull
			public Filter.PresetBase<PosterizeFilter>[] getPresets() {
				// The presets step the level count by two, from 2 for Very Limited to 10 for Very
				// Free. All of them fall inside the 1 to 20 range the menu offers.
				return (PosterizeFilter.Preset<PosterizeFilter>[]) new PosterizeFilter.Preset[] {
				new PosterizeFilter.Preset<>(R.string.Very_Limited, "Very Limited", 2),
				new PosterizeFilter.Preset<>(R.string.Limited, "Limited", 4),
				new PosterizeFilter.Preset<>(R.string.Medium, "Medium", 6),
				new PosterizeFilter.Preset<>(R.string.Free, "Free", 8),
				new PosterizeFilter.Preset<>(R.string.Very_Free, "Very Free", 10)
				};

			}
		};
	}

	private PosterizeTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PosterizeFilter> presetBase) {
		super(getNewInfo(), layer, presetBase);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// The option allows 1 to 20 levels, which is twice the largest preset. Its lower bound of
		// 1 sits below every preset value.
		return menuBuilder
		.add(new IntOpt(getString(R.string.t_Posterize), R.drawable.ic_palette_black_24dp, 1, 20, filter.u_noLevels, this));
	}
}
