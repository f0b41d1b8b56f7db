/*
 * Defines the color-halftone tool around ColorHalftoneFilter. An anonymous Info builds the tool
 * and offers five dot-size presets. The bottom menu exposes a dot-radius slider and four angle
 * dials, one for each of the cyan, magenta, yellow and key channels. Each angle dial is tinted
 * with its channel's color. All five options bind directly to filter uniforms and use the tool as
 * their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ColorHalftoneFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ColorHalftoneTool extends FilterTool<ColorHalftoneFilter> {

	public static final long serialVersionUID = -1488230539499237035L;

	public static Info<ColorHalftoneFilter> getNewInfo() {
		// Each call returns a new Info, and the private constructor below fetches one for every
		// tool it builds.
		return new Info<ColorHalftoneFilter>(R.string.t_Color_halftone, "ColorHalftone", "4") {
			private static final long serialVersionUID = -6060607836005614341L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer,
								  @Nullable Filter.PresetBase<ColorHalftoneFilter> preset) {
				return new ColorHalftoneTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull
			Filter.PresetBase<ColorHalftoneFilter>[] getPresets() {
				// The first value grows with the preset name: Tiny 0.1, Small 0.2, Medium 0.25,
				// Large 0.3 and Huge 1. The array is not sorted by size, so the menu shows the
				// presets in the order written here.
				return new ColorHalftoneFilter.Preset[]{
						new ColorHalftoneFilter.Preset(R.string.Large_Dots, "Large Dots", 0.3f, 77, 104, 192, 92),
						new ColorHalftoneFilter.Preset(R.string.Tiny_Dots, "Tiny Dots", 0.1f, 252, 133, 0, 93),
						new ColorHalftoneFilter.Preset(R.string.Small_Dots, "Small Dots", 0.2f, 180, 31, 31, 94),
						new ColorHalftoneFilter.Preset(R.string.Huge_Dots, "Huge Dots", 1f, 91, 89, 91, 89),
						new ColorHalftoneFilter.Preset(R.string.Medium_Dots, "Medium Dots", 0.25f, 325, 102, 330, 89),
				};
			}
		};
	}

	private ColorHalftoneTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ColorHalftoneFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// The dot radius runs from 0.05 to 10, a 200-fold span. With the geometric seekbar, equal
		// slider steps change the value by the same ratio, which gives small radii as much travel
		// as large ones.
		bottomMenuBuilder
				.add(new PercentOpt(getString(R.string.t_Dot_radius), R.drawable.ic_size_black_24dp, 0.05f, 10f, filter.u_pointSize,
						this)
						.setGeometricSeekbar(true))

				.add(new DegreesOpt(getString(R.string.t_Cyan_angle), R.drawable.ic_replay_black_24dp, 0xff00bcd4, 0, 360,
						filter.u_cyanAngleRad, DegreesOpt.Unit.RADIANS, this))

				.add(new DegreesOpt(getString(R.string.t_Magenta_angle), R.drawable.ic_replay_black_24dp, 0xff9c27b0, 0, 360,
						filter.u_magentaAngleRad, DegreesOpt.Unit.RADIANS, this))

				.add(new DegreesOpt(getString(R.string.t_Yellow_angle), R.drawable.ic_replay_black_24dp, 0xffffeb3b, 0, 360,
						filter.u_yellowAngleRad, DegreesOpt.Unit.RADIANS, this))

				.add(new DegreesOpt(getString(R.string.t_Key_angle), R.drawable.ic_replay_black_24dp, 0xff000000, 0, 360,
						filter.u_keyAngleRad, DegreesOpt.Unit.RADIANS, this))

		;
		return bottomMenuBuilder;
	}


}
