/*
 * Builds the editor tool for the mask filter, which its Info reports as advanced. Seven presets
 * each carry one color. The bottom menu exposes that color through a single option seeded from the
 * filter's mask uniform, with the tool itself passed as the listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MaskFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MaskTool extends FilterTool<MaskFilter>
{
	public static final long serialVersionUID = -2391722230119937310L;

	public static Info<MaskFilter> getNewInfo() {
		return new Info<MaskFilter>(R.string.t_Mask, "Mask", "3") {

			private static final long serialVersionUID = -8076583235998338812L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MaskFilter> preset) {
				return new MaskTool(layer, preset);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}


			@NonNull
			@Override
			public Filter.PresetBase<MaskFilter>[] getPresets() {
				// Each preset holds exactly one color value; Sapphire and Gloomy use the same
				// value, so they differ only in name and label.
				return new MaskFilter.Preset[]{
					new MaskFilter.Preset(R.string.Midday_Sun, "Midday Sun",
						0xffffff00),
					new MaskFilter.Preset(R.string.Warm, "Warm",
						0xffeaea9e),
					new MaskFilter.Preset(R.string.Tropics, "Tropics",
						0xffcbf9f9),
					new MaskFilter.Preset(R.string.Sapphire, "Sapphire",
						0xff888888),
					new MaskFilter.Preset(R.string.Bloody_Mary, "Bloody Mary",
						0xffce5c50),
					new MaskFilter.Preset(R.string.Vintage_Mary, "Vintage Mary",
						0xfffe8e85),
					new MaskFilter.Preset(R.string.Gloomy, "Gloomy",
						0xff888888),
				};
			}
		};
	}


	/**
	 * The constructor is private, so tools are built only through Info.createTool, which passes
	 * the layer and preset on with a fresh Info.
	 */
	private MaskTool(Layer layer, Filter.PresetBase<MaskFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		MenuBuilder r = m;
		// The option starts from the mask value current at the moment the menu is built.
		r = r.add(
				new ColorOpt(getString(R.string.t_Mask),
						R.drawable.ic_format_color_fill_black_24dp,
						filter.u_mask.get(), this));
		return r;
	}

}
