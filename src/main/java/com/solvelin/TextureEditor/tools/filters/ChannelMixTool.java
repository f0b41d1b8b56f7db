/*
 * Exposes the channel-mix filter as a tool. getNewInfo returns an Info whose createTool builds a
 * ChannelMixTool and whose getPresets returns fourteen presets of six values each. The bottom menu
 * adds six percent sliders, one per filter uniform, each running from 0 to 1 and each given the
 * tool itself as its last argument.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ChannelMixFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ChannelMixTool extends FilterTool<ChannelMixFilter> {
	public static final long serialVersionUID = -6393904797909340712L;

	public static Info<ChannelMixFilter> getNewInfo() {
		return new Info<ChannelMixFilter>(R.string.t_Mix, "ChannelMix", "0") {
			private static final long serialVersionUID = 4088234601906019888L;

			@NonNull
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ChannelMixFilter> preset) {
				return new ChannelMixTool(layer, preset);
			}

			@NonNull
			public Filter.PresetBase<ChannelMixFilter>[] getPresets() {
				// Every preset value lies within 0 to 1, the same range the sliders use. Violet
				// Skin sets all six to 1, while Yellow Mix sets only the fifth. A new array is
				// built on each call.
				return new ChannelMixFilter.Preset[] {
						new ChannelMixFilter.Preset(R.string.Yellow_mix, "Yellow Mix", 0.0f, 0.0f,        0.0f,       0.0f, 1.0f, 0.0f),
						new ChannelMixFilter.Preset(R.string.Redish,     "Redish",     0.0f, 0.38f,       1.0f,       0.22f, 0.04f, 0.42f),
						new ChannelMixFilter.Preset(R.string.Yellow_Tone,    "Yellow Tone",    0, 0, 0, 0, 0.5f, 0),
						new ChannelMixFilter.Preset(R.string.Red_Tone,       "Red Tone",       0, 0.19f, 1.0f, 0.11f, 0.02f, 0.21f),
						new ChannelMixFilter.Preset(R.string.Red_vintage,        "Red Vintage",        0.0f,       1.0f,       0.0f,       0.0f,       1.0f,       0.0f),
						new ChannelMixFilter.Preset(R.string.Blush,       "Blush",       1.0f,       0.78f,       0.39f,       0.5f,       0.57f,       0.1f),
						new ChannelMixFilter.Preset(R.string.Violet_skin,       "Violet Skin",       1.0f,       1.0f,       1.0f,       1.0f,       1.0f,       1.0f),
						new ChannelMixFilter.Preset(R.string.Green_vintage,        "Green Vintage",        1.0f,       0.0f,       0.0f,       1.0f,       0.0f,       0.0f),
						new ChannelMixFilter.Preset(R.string.Violet_vintage,        "Violet Vintage",        0.0f,       0.0f,       1.0f,       0.0f,       0.0f,       1.0f),
						new ChannelMixFilter.Preset(R.string.Dinky,        "Dinky",        0.42f,       1.0f,       1.0f,       0.35f,       0.12f,       0.82f),
						new ChannelMixFilter.Preset(R.string.Vintage_mix,        "Vintage Mix",        1.0f,       1.0f,       0.0f,       1.0f,       1.0f,       0.0f),
						new ChannelMixFilter.Preset(R.string.Vintage,        "Vintage",        0.67f,       0.82f,       0.5f,       0.59f,       1.0f,       0.15f),
						new ChannelMixFilter.Preset(R.string.Green_mix,        "Green Mix",        0.0f,       0.0f,       0.0f,       1.0f,       0.0f,       0.0f),
						new ChannelMixFilter.Preset(R.string.Lipserve,        "Lipserve",        0.0f,       1.0f,       1.0f,       0.67f,       0.2f,       0.2f),
			};
			}
		};
	}

	/**
	 * The constructor is private, so in the shown code tools are made only through
	 * Info.createTool. Each construction calls getNewInfo again and gets a fresh Info.
	 */
	private ChannelMixTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ChannelMixFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder cmb) {
		// All six sliders share this one icon and are told apart by their label and by the color
		// int passed as the third argument.
		int iconBorder =
				R.drawable.ic_swap_vertical_circle_black_24dp;

		cmb
				.add(new PercentOpt(getString(R.string.t_Blue_green), iconBorder, 0xFF00BCD4, 0, 1, filter.u_blueGreen, this))
				.add(new PercentOpt(getString(R.string.t_Red_blue), iconBorder, 0xFF9C27B0, 0, 1, filter.u_redBlue, this))
				.add(new PercentOpt(getString(R.string.t_Green_red), iconBorder, 0xFFFFEB3B, 0, 1, filter.u_greenRed, this))
				.add(new PercentOpt(getString(R.string.t_Into_red), iconBorder, 0xFFF44336, 0, 1, filter.u_intoR, this))
				.add(new PercentOpt(getString(R.string.t_Into_green), iconBorder, 0xFF4CAF50, 0, 1, filter.u_intoG, this))
				.add(new PercentOpt(getString(R.string.t_Into_blue), iconBorder, 0xFF2196F3, 0, 1, filter.u_intoB, this))
		;

		return cmb;
	}
}
