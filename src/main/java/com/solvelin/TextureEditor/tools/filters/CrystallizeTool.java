/*
 * Defines the crystallize tool around CrystallizeFilter. An anonymous Info builds the tool and
 * offers five cell-pattern presets. The bottom menu binds a pixel-radius slider and two 0-to-1
 * edge sliders to filter uniforms, with the tool as their listener. It also adds a color option
 * seeded with the current edge color.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CrystallizeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class CrystallizeTool extends FilterTool<CrystallizeFilter> {

	public static final long serialVersionUID = -8760908562043962777L;

	public static Info<CrystallizeFilter> getNewInfo() {
		// Returns a new Info per call, and the private constructor requests one for each tool it
		// builds.
		return new Info<CrystallizeFilter>(R.string.t_Crystallize, "Crystallize", "4") {
			private static final long serialVersionUID = 1715703448135320324L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<CrystallizeFilter> preset) {
				return new CrystallizeTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull
			Filter.PresetBase<CrystallizeFilter>[] getPresets() {
				// The first preset values, 6 to 12, fall inside the 3-to-20 pixel range of the
				// radius option. 8 Bit sets the second and third values to 0. Honey Comb is the
				// only preset with a non-black color.
				return new CrystallizeFilter.Preset[]{
						new CrystallizeFilter.Preset(R.string.Wax_Wall, "Wax Wall", 12, 0.1f, 0.1f, Color.BLACK),
						new CrystallizeFilter.Preset(R.string.Black_Comb, "Black Comb", 12, 0.2f, 0.75f, Color.BLACK),
						new CrystallizeFilter.Preset(R.string._8_Bit, "8 Bit", 6, 0, 0, Color.BLACK),
						new CrystallizeFilter.Preset(R.string.Hexagons, "Hexagons", 12, 0.5f, 0.3f, Color.BLACK),
						new CrystallizeFilter.Preset(R.string.Honey_Comb, "Honey Comb", 10, 0.4f, 0.5f, 0xFFA4921B),

				};
			}
		};
	}

	private CrystallizeTool(@Nullable Layer layer, @Nullable Filter.PresetBase<CrystallizeFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable
	MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// The point radius is given in pixels, from 3 to 20, rather than as a fraction like the
		// other sliders. It binds to u_pointRadius_c.
		bottomMenuBuilder
				.add(new PixelsOpt(getString(R.string.t_Point_Radius), R.drawable.ic_exposure_black_24dp, 3, 20, filter.u_pointRadius_c, this))
				.add(new PercentOpt(getString(R.string.t_Edge_thickness), R.drawable.ic_size_black_24dp, 0, 1, filter.u_edgeThickness, this))
				.add(new PercentOpt(getString(R.string.t_Fade_edges), R.drawable.ic_blur_black_24dp, 0, 1, filter.u_edgeFade, this))
				.add(new ColorOpt(getString(R.string.t_Edge_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_edgeColor.get(), this));
		return bottomMenuBuilder;
	}

}
