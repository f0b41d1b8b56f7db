/*
 * Presents a sepia filter as a tool whose only setting is a choice among toning modes. The
 * descriptor's createTool calls the private constructor, which takes a fresh descriptor from
 * getNewInfo. Four presets each pick one Toning value, and the bottom menu offers the same choice
 * through a spinner bound to u_toning.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SepiaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SepiaTool extends FilterTool<SepiaFilter>
{
	public static final long serialVersionUID = 1055713881787450772L;


	public static Info<SepiaFilter> getNewInfo()
	{
		return new Info<SepiaFilter>(R.string.t_Sepia, "Sepia", "0")
		{
			private static final long serialVersionUID = 5868384216606152089L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SepiaFilter> preset)
			{
				return new SepiaTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<SepiaFilter>[] getPresets()
			{
				// There is one preset per toning mode named here, and they are returned in a new
				// array on each call.
				return new SepiaFilter.Preset[]
						{
								new SepiaFilter.Preset(R.string.Soft, "Soft", SepiaFilter.Toning.SOFT),
								new SepiaFilter.Preset(R.string.t_Top, "Top", SepiaFilter.Toning.TOP_SEPIA),
								new SepiaFilter.Preset(R.string.Green_Majored, "Green Majored", SepiaFilter.Toning.GREEN_MAJORED),
								new SepiaFilter.Preset(R.string.Blue_Majored, "Blue Majored", SepiaFilter.Toning.BLUE_MAJORED)
						};
			}
		};
	}


	private SepiaTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SepiaFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// The spinner's initial selection comes from looking up the current u_toning id with
		// Toning.getById. addAll then fills the spinner with every Toning value, so the spinner
		// lists all Toning values, including any without a preset here.
		return menu
				.add(new SpinnerOpt(Tool.getString(R.string.t_Toning), R.drawable.ic_invert_colors_black_24dp, filter.u_toning, this,
						SepiaFilter.Toning.getById(filter.u_toning.get()))
						.addAll(SepiaFilter.Toning.values()));
	}

}
