/*
 * Turns a rescale filter into a tool. Seven presets each give a single scale factor, and the
 * bottom menu exposes that factor as one slider bound to the filter's u_scale field. The
 * descriptor's factory is the only path to the private constructor, which gets a fresh descriptor
 * from getNewInfo.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RescaleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RescaleTool extends FilterTool<RescaleFilter>
{
	public static final long serialVersionUID = 6014248990226836495L;


	public static Info<RescaleFilter> getNewInfo()
	{
		return new Info<RescaleFilter>(R.string.t_Rescale, "Rescale", "1")
		{
			private static final long serialVersionUID = -2426851344902597786L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer,
			                                      @Nullable Filter.PresetBase<RescaleFilter> preset)
			{
				return new RescaleTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<RescaleFilter>[] getPresets()
			{
				// Factors below 1.0 (Darken 0.75, Less Sun 0.875) sit beside factors above it, up
				// to Very Bright at 2.5. The list is not sorted by value, and it is rebuilt on
				// each call.
				return new RescaleFilter.Preset[]
						{
								new RescaleFilter.Preset(R.string.Lighten, "Lighten", 1.50f),
								new RescaleFilter.Preset(R.string.Sunny, "Sunny", 1.125f),
								new RescaleFilter.Preset(R.string.Brighten, "Brighten", 2.0f),
								new RescaleFilter.Preset(R.string.More_Sun, "More Sun", 1.25f),
								new RescaleFilter.Preset(R.string.Darken, "Darken", 0.75f),
								new RescaleFilter.Preset(R.string.Very_Bright, "Very Bright", 2.5f),
								new RescaleFilter.Preset(R.string.Less_Sun, "Less Sun", 0.875f)
						};
			}

		};
	}


	private RescaleTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RescaleFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// The slider runs from 0.0 to 10.0. That range covers every preset value from 0.75 up to
		// 2.5 and also allows a factor of zero.
		return menu
				.add(new PercentOpt(Tool.getString(R.string.t_Scale), R.drawable.ic_wb_sunny_black_24dp,
						0.0f, 10.0f, filter.u_scale, this))
				;
	}

}
