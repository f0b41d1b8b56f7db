/*
 * Registers a premultiply filter as a tool that has no adjustable settings. The private
 * constructor is reachable only through the descriptor's createTool, and it calls getNewInfo
 * again, so each tool holds its own fresh descriptor.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PremultiplyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class PremultiplyTool extends FilterTool<PremultiplyFilter>
{
	public static final long serialVersionUID = -6747957659445938391L;


	public static Info<PremultiplyFilter> getNewInfo()
	{
		return new Info<PremultiplyFilter>(R.string.t_Premultiply, "Premultiply", "6")
		{
			private static final long serialVersionUID = 7897206138946298376L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PremultiplyFilter> preset)
			{
				return new PremultiplyTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<PremultiplyFilter>[] getPresets()
			{
				// A new one-element array is built on each call, so callers never share or alter a
				// common preset list.
				return new PremultiplyFilter.Preset[]
				{
							new PremultiplyFilter.Preset(R.string.t_Premultiply, "Premultiply")
				};
			}

			@Override
			public boolean isAdvanced()
			{
				// Of the tool descriptors here, only this one reports itself as advanced.
				return true;
			}
		};
	}


	private PremultiplyTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PremultiplyFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// Returns the menu unchanged and adds no options, since the filter takes no parameters.
		return menu;
	}

}
