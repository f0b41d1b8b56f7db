/*
 * Wraps a noise-reduction filter as a tool with one preset and no settings. The descriptor's
 * createTool is the only route to the private constructor, which takes its own new descriptor from
 * getNewInfo.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ReduceNoiseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ReduceNoiseTool extends FilterTool<ReduceNoiseFilter>
{
	public static Info<ReduceNoiseFilter> getNewInfo()
	{
		return new Info<ReduceNoiseFilter>(R.string.t_Reduce_Noise, "ReduceNoise", "2")
		{
			private static final long serialVersionUID = 1367082953280848580L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer,
			                                      @Nullable Filter.PresetBase<ReduceNoiseFilter> preset)
			{
				return new ReduceNoiseTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<ReduceNoiseFilter>[] getPresets()
			{
				// Offers a single preset, built in a new array on each call.
				return new ReduceNoiseFilter.Preset[]
						{
								new ReduceNoiseFilter.Preset(R.string.t_Reduce_Noise, "Reduce Noise")
						};
			}

		};
	}


	private ReduceNoiseTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ReduceNoiseFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// No controls are added, and the menu is passed back unchanged because this filter exposes
		// nothing to tune.
		return menu;
	}

}
