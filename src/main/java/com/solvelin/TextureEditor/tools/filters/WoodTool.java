/*
 * Builds the wood texture filter tool. A static Info factory gives the tool its title, name and
 * code string, creates tool instances and lists the six built-in presets. The bottom menu binds
 * each WoodFilter uniform to a slider, spinner or color picker. Every option writes the new value
 * straight into its uniform and then calls refresh on this tool, so edits reach the filter without
 * any separate apply step.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WoodFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WoodTool extends FilterTool<WoodFilter> {
	public static final long serialVersionUID = 7569503002437810110L;

	/**
	 * Returns a fresh anonymous Info on every call. The private constructor also calls this, so
	 * each WoodTool holds its own Info object.
	 */
	public static FilterTool.Info<WoodFilter> getNewInfo() {
		return new FilterTool.Info<WoodFilter>(R.string.t_Wood, "Wood", "4") {
			private static final long serialVersionUID = 4112501983882198081L;
			// Layer and preset may both be null; they are handed through the private constructor
			// to FilterTool unchanged.
			@Override @NonNull public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<WoodFilter> preset) {
				return new WoodTool(layer, preset);
			}
			// Allocates a new preset array on each call. Plasma and Psychedelic differ only in
			// their last two values, and Psychedelic and Liquid differ only in blend operation.
			@Override @NonNull public Filter.PresetBase<WoodFilter>[] getPresets() {
				return new WoodFilter.Preset[] {
						new WoodFilter.Preset(R.string.Woody, "Woody", 0.5f, 200, 10, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Myst, "Myst", 0.16f, 350, 7, 80, 0, 0, BlendFilter.BlendOperation.MAX, 0xAAE4FFFF, 0xFF000000),
						new WoodFilter.Preset(R.string.Trunk, "Trunk", 0.3f, 500, 2, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Plasma, "Plasma", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.OVERLAY, 0xFFF6ED89, 0xFFE16423),
						new WoodFilter.Preset(R.string.Psychedelic, "Psychedelic", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.OVERLAY, 0xFFE5C494, 0xFF987B51),
						new WoodFilter.Preset(R.string.Liquid, "Liquid", 0.1f, 250, 1, 90, 0, 0.5f, BlendFilter.BlendOperation.AVERAGE, 0xFFE5C494, 0xFF987B51)
						};
			}
		};
	}
	/**
	 * Being private, instances come only from Info.createTool.
	 */
	private WoodTool(@Nullable Layer layer, @Nullable Filter.PresetBase<WoodFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable @Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// Each option starts from the uniform's current value. Angle is stored in radians but
		// shown as 0–360 degrees by DegreesOpt. Turbulence's range reaches below zero, to -0.1.
		// Stretch spans 0.05–20 on a geometric seekbar. The color options get the TVec4 itself,
		// which ColorOpt overwrites on change.
		return mb
				.add(new PercentOpt(getString(R.string.t_Rings), R.drawable.ic_grain_black_24dp, 0, 1, filter.u_rings, this))
				.add(new PercentOpt(getString(R.string.t_Scale), R.drawable.ic_size_black_24dp, 0, 500, filter.u_scale_c, this))
				.add(new PercentOpt(getString(R.string.t_Stretch), R.drawable.ic_swap_horiz_black_24dp, 0.05f, 20, filter.u_stretch, this).setGeometricSeekbar(true))
				.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angle, DegreesOpt.Unit.RADIANS, this))
				.add(new PercentOpt(getString(R.string.t_Turbulence), R.drawable.ic_leak_add_black_24dp, -0.1f, 0.5f, filter.u_turbulence, this))
				.add(new PercentOpt(getString(R.string.t_Fibres), R.drawable.ic_grain_black_24dp, 0, 1, filter.u_fibres, this))
				.add(new BlendOperationOpt(R.drawable.ic_invert_colors_black_24dp, filter.u_operation, this))
				.add(new ColorOpt(getString(R.string.t_Start_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_startColor.get(), this))
				.add(new ColorOpt(getString(R.string.t_End_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_endColor.get(), this))
				;
	}
}
