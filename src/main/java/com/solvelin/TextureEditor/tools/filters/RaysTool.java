/*
 * Offers a rays filter as a tool with three presets and four menu controls. The private
 * constructor is reached only through the descriptor's createTool, and it fetches a new descriptor
 * from getNewInfo. The bottom menu binds three percent sliders and one checkbox directly to fields
 * of the filter, and the tool is passed as their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RaysFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RaysTool extends FilterTool<RaysFilter>
{
	public static final long serialVersionUID = -8496338037381062001L;


	public static Info<RaysFilter> getNewInfo()
	{
		return new Info<RaysFilter>(R.string.t_Rays, "Rays", "1")
		{
			private static final long serialVersionUID = 3310682556058262022L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RaysFilter> preset)
			{
				return new RaysTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<RaysFilter>[] getPresets()
			{
				// Each preset gives three floats and a boolean after its name. All three presets
				// here leave the boolean false, and each later preset uses smaller values than the
				// one before.
				return new RaysFilter.Preset[]
				{
						new RaysFilter.Preset(R.string.t_Rays, "Rays", 1.0f, 0.3f, 0.5f, false),
						new RaysFilter.Preset(R.string.t_Light, "Light", 0.75f, 0.15f, 0.25f, false),
						new RaysFilter.Preset(R.string.t_Minimum, "Minimum", 0.5f, 0.075f, 0.125f, false)
				};
			}
		};
	}


	private RaysTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RaysFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// These sliders take no colour argument. Opacity, threshold and strength are limited to
		// 0.01–1.0, so none of them can reach zero. The checkbox toggles u_raysOnly.
		return menu
				.add(new PercentOpt(Tool.getString(R.string.t_Opacity), R.drawable.ic_visibility_black_24dp,
						0.01f, 1.0f, filter.u_opacity, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Threshold), R.drawable.ic_brightness_4_black_24dp,
						0.01f, 1.0f, filter.u_threshold, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Strength), R.drawable.ic_size_black_24dp,
						0.01f, 1.0f, filter.u_strength, this))
				.add(new CheckOpt(Tool.getString(R.string.t_Rays_only), R.drawable.ic_invert_colors_black_24dp, filter.u_raysOnly, this));
	}

}
