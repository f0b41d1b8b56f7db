/*
 * Registers the HSV adjustment filter as an editor tool with three factor sliders and a long
 * preset list. getNewInfo returns a descriptor whose createTool calls the private constructor, and
 * the constructor passes a fresh descriptor, the layer and an optional starting preset to
 * FilterTool. onCreateBottomMenu binds each slider directly to one filter factor, with the tool
 * itself receiving change notifications.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.HSVAdjustFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class HSVAdjustTool extends FilterTool<HSVAdjustFilter> {

	public static final long serialVersionUID = 1205211809933110980L;

	public static FilterTool.Info<HSVAdjustFilter> getNewInfo() {

		// The descriptor's id string is "HSBAdjust", while its label resource is R.string.t_Hue;
		// neither matches the class name.
		return new FilterTool.Info<HSVAdjustFilter>(R.string.t_Hue, "HSBAdjust", "0") {

			private static final long serialVersionUID = 5148829064712456430L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<HSVAdjustFilter> initialPreset) {

				return new HSVAdjustTool(layer, initialPreset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<HSVAdjustFilter>[] getPresets() {
				// Each preset carries three floats. The Face presets set only the first and leave
				// the other two at 0. The Spray presets reuse the same first values with 0.8 as
				// the second, and Hulk, Bronze and Avatar use 0.2 there. Brighten and Saturate set
				// only the third and second value respectively, each to 0.1. The fractions are
				// evaluated as floats: 1 / 20f = 0.05, 1 / 10f = 0.1, 1 / 4f = 0.25 and 1 / 2f =
				// 0.5. The +0.37f for Turquoise Spray equals the 0.37f used for Turquoise Face.
				return new HSVAdjustFilter.Preset[]{
					new HSVAdjustFilter.Preset(R.string.Yellow_Face, "Yellow Face", 1 / 20f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Lime_Face, "Lime Face", 1 / 10f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Violet_Face, "Violet Face", 0.65f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Hulk, "Hulk", 1 / 4f, 0.2f, 0),
					new HSVAdjustFilter.Preset(R.string.Green_Spray, "Green Spray", 1 / 4f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Brighten, "Brighten", 0, 0, 0.1f),
					new HSVAdjustFilter.Preset(R.string.Turquoise_Face, "Turquoise Face", 0.37f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Red_Face, "Red Face", 0.87f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Green_Face, "Green Face", 1 / 4f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Pink_Face, "Pink Face", 0.75f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Orange_Face, "Orange Face", 0.95f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Blue_Face, "Blue Face", 1 / 2f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Chartreuse_Face, "Chartreuse Face", 0.15f, 0, 0),
					new HSVAdjustFilter.Preset(R.string.Bronze, "Bronze", 1 / 20f, 0.2f, 0),
					new HSVAdjustFilter.Preset(R.string.Yellow_Spray, "Yellow Spray", 1 / 20f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Avatar, "Avatar", 1 / 2f, 0.2f, 0),
					new HSVAdjustFilter.Preset(R.string.Blue_Spray, "Blue Spray", 1 / 2f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Pink_Spray, "Pink Spray", 0.75f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Red_Spray, "Red Spray", 0.87f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Violet_Spray, "Violet Spray", 0.65f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Chartreuse_Spray, "Chartreuse Spray", 0.15f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Orange_Spray, "Orange Spray", 0.95f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Turquoise_Spray, "Turquoise Spray", +0.37f, 0.8f, 0),
					new HSVAdjustFilter.Preset(R.string.Saturate, "Saturate", 0, 0.1f, 0)
				};
			}
		};
	}

	private HSVAdjustTool(@Nullable Layer layer, @Nullable Filter.PresetBase<HSVAdjustFilter> initialPreset) {
		super(getNewInfo(), layer, initialPreset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {

		// Each of the three sliders spans -1 to 1 and writes straight into its filter factor.
		// Every preset value lies between 0 and 0.95, so negative factors can only be reached by
		// moving a slider.
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Hue), R.drawable.ic_brush_black_24dp, -1, 1, filter.u_hFactor, this));
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Saturation), R.drawable.ic_palette_black_24dp, -1, 1, filter.u_sFactor, this));
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Brightness), R.drawable.ic_wb_sunny_black_24dp, -1, 1, filter.u_vFactor, this));

		return mb;
	}
}
