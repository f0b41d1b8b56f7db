/*
 * Builds the plasma filter tool: a static factory returns an Info with seven presets, a tool
 * creator and a slow flag. Each tool's bottom menu binds nine options directly to the filter's
 * fields. No option carries its own listener here; each is given the tool itself, so value changes
 * are reported to the tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PlasmaFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class PlasmaTool extends FilterTool<PlasmaFilter> {

	public static final long serialVersionUID = 1276030276072211557L;

	public static Info<PlasmaFilter> getNewInfo() {
		return new Info<PlasmaFilter>(R.string.Plasma, "Plasma", "4") {

			public static final long serialVersionUID = 227341873122903948L;

			@Override
			@NonNull
			public FilterTool<PlasmaFilter> createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PlasmaFilter> preset) {
				return new PlasmaTool(layer, preset);
			}

			@Override
			@NonNull
			public Filter.PresetBase<PlasmaFilter>[] getPresets() {
				// The raw array is returned without a cast to the generic array type, which Java
				// allows with an unchecked warning. All seven presets share the same false flag
				// and the value 567. They differ in their leading numbers and in the blend
				// operation, which is one of HUE, COLOR, EXCHANGE, SATURATION or VALUE.
				return new PlasmaFilter.Preset[] {
				new PlasmaFilter.Preset(R.string.Turbulent, "Turbulent", 5, 0.4f, 2.5f, 0.9f, 2.6f, 1, false, 567, BlendFilter.BlendOperation.HUE),
				new PlasmaFilter.Preset(R.string.Rainbow, "Rainbow", 1, 0.3f, 2.2f, 0.67f, 3, 1, false, 567, BlendFilter.BlendOperation.HUE),
				new PlasmaFilter.Preset(R.string.Colorize, "Colorize", 3, 0.5f, 2, 0.8f, 2.5f, 1, false, 567, BlendFilter.BlendOperation.HUE),
				new PlasmaFilter.Preset(R.string.Rainbow_Splash, "Rainbow Splash", 5, 0.5f, 4, 1, 2.5f, 1, false, 567, BlendFilter.BlendOperation.COLOR),
				new PlasmaFilter.Preset(R.string.Radiation, "Radiation", 5, 0.4f, 2.6f, 0.7f, 2.5f, 4, false, 567, BlendFilter.BlendOperation.EXCHANGE),
				new PlasmaFilter.Preset(R.string.Smudge, "Smudge", 5, 0.5f, 4, 1, 2.5f, 1, false, 567, BlendFilter.BlendOperation.SATURATION),
				new PlasmaFilter.Preset(R.string.Irradiation, "Irradiation", 5, 0.5f, 4, 1, 2.5f, 1, false, 567, BlendFilter.BlendOperation.VALUE)
				};

			}

			// Returns true unconditionally, so the Info of every plasma tool is flagged as slow.
			@Override
			public boolean isSlow() {
				return true;
			}
		};
	}

	private PlasmaTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PlasmaFilter> presetBase) {
		super(getNewInfo(), layer, presetBase);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// Frequency, lacunarity and ridge offset run from 0 to 5, and persistence from 0 to 2.
		// Amplitude runs from 0.01 to 3 and scaling from 0.01 to 10, so the lowest amplitude and
		// scaling offered are 0.01 rather than 0. The seed takes whole numbers from 0 to 1000, and
		// the blend operation has its own option.
		return menuBuilder.add(new PercentOpt(getString(R.string.t_Frequency), R.drawable.ic_looks_black_24dp, 0, 5, filter.u_frequency, this))
		.add(new PercentOpt(getString(R.string.t_Amplitude), R.drawable.ic_sinusoid_black_24dp, 0.01f, 3, filter.u_amplitude, this))
		.add(new PercentOpt(getString(R.string.t_Lacunarity), R.drawable.ic_leak_add_black_24dp, 0, 5, filter.u_lacunarity, this))
		.add(new PercentOpt(getString(R.string.t_Persistence), R.drawable.ic_repeat_black_24dp, 0, 2, filter.u_persistence, this))
		.add(new PercentOpt(getString(R.string.t_Ridge_Offset), R.drawable.ic_exposure_black_24dp, 0, 5, filter.u_ridgeOffset, this))
		.add(new PercentOpt(getString(R.string.t_Scaling), R.drawable.ic_size_black_24dp, 0.01f, 10, filter.u_scaling, this))
		.add(new CheckOpt(getString(R.string.t_Use_color_map), R.drawable.ic_palette_black_24dp, filter.u_useColorMap, this))
		.add(new IntOpt(getString(R.string.t_Seed), null, 0, 1000, filter.u_seed, this))
		.add(new BlendOperationOpt(R.drawable.ic_invert_colors_black_24dp, filter.u_operation, this));
	}
}
