/*
 * Exposes a per-channel colour adjustment as an editor tool. getNewInfo yields a descriptor that
 * holds eleven named presets and a factory that calls the private constructor. That constructor in
 * turn takes a fresh descriptor from getNewInfo. When the bottom menu is built, three sliders are
 * bound directly to the filter's red, green and blue factor fields, and the tool itself is passed
 * as the listener for their changes.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RGBAdjustFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RGBAdjustTool extends FilterTool<RGBAdjustFilter>
{
	/**
	 * This is a fixed serialization id. Java serialization rejects any stream whose stored id
	 * differs from this value.
	 */
	public static final long serialVersionUID = 6157159956843831631L;


	public static Info<RGBAdjustFilter> getNewInfo()
	{
		return new Info<RGBAdjustFilter>(R.string.t_Adjust, "RGBAdjust", "0")
		{
			private static final long serialVersionUID = 6287495451401664347L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer,
			                                      @Nullable Filter.PresetBase<RGBAdjustFilter> preset)
			{
				return new RGBAdjustTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<RGBAdjustFilter>[] getPresets()
			{
				// Each preset passes three float factors after its label and name. The array is
				// rebuilt on every call, so each caller gets its own copy, and the list is not
				// ordered by value.
				return new RGBAdjustFilter.Preset[]
						{
								new RGBAdjustFilter.Preset(R.string.t_Blue, "Blue", 0.0f, 0.0f, 0.5f),
								new RGBAdjustFilter.Preset(R.string.Reddish, "Reddish", 0.5f, 0.0f, 0.0f),
								new RGBAdjustFilter.Preset(R.string.t_Blue_Max, "Blue Max", 0.0f, 0.0f, 0.75f),
								new RGBAdjustFilter.Preset(R.string.Blue_Violet, "Blue violet", 0.27f, 0.08f, 0.44f),
								new RGBAdjustFilter.Preset(R.string.t_Teal, "Teal", 0.0f, 0.25f, 0.25f),
								new RGBAdjustFilter.Preset(R.string.Yellow, "Yellow", 0.5f, 0.5f, 0.0f),
								new RGBAdjustFilter.Preset(R.string.t_Blue_Drop, "Blue Drop", 0.0f, 0.0f, 0.25f),
								new RGBAdjustFilter.Preset(R.string.Pink, "Pink", 0.5f, 0.2f, 0.35f),
								new RGBAdjustFilter.Preset(R.string.t_Teal_Max, "Teal Max", -0.0f, 0.5f, 0.5f),
								new RGBAdjustFilter.Preset(R.string.t_Green, "Green", 0.0f, 0.5f, 0.0f),
								new RGBAdjustFilter.Preset(R.string.Orange, "Orange", 0.5f, 0.32f, 0.0f)
						};
			}

		};
	}


	private RGBAdjustTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RGBAdjustFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// Each slider takes a label, an icon, an ARGB display colour, a range of -1.0 to 1.0 that
		// admits negative factors, the bound filter field and this tool. For example, the red
		// slider draws in 0xFFF44336 and edits u_rFactor.
		return menu
				.add(new PercentOpt(Tool.getString(R.string.t_Red), R.drawable.ic_swap_vertical_circle_black_24dp,
						0xFFF44336, -1.0f, 1.0f,
						filter.u_rFactor, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Green), R.drawable.ic_swap_vertical_circle_black_24dp,
						0xFF4CAF50, -1.0f, 1.0f,
						filter.u_gFactor, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Blue), R.drawable.ic_swap_vertical_circle_black_24dp,
						0xFF2196F3, -1.0f, 1.0f,
						filter.u_bFactor, this))
				;
	}

}
