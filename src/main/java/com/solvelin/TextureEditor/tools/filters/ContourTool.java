/*
 * Defines the contour tool around ContourFilter. An anonymous Info builds the tool and offers
 * three presets that all draw black contours. The bottom menu binds three sliders to the filter's
 * levels, scale and offset uniforms, with the tool as their listener. A color option starts from
 * the current contour color.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ContourFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ContourTool extends FilterTool<ContourFilter> {

	public static final long serialVersionUID = -2377903938604719408L;

	public static Info<ContourFilter> getNewInfo() {
		return new Info<ContourFilter>(R.string.t_Contour, "Contour", "7") {
			private static final long serialVersionUID = -3882609067651120375L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ContourFilter> preset) {
				return new ContourTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull
			Filter.PresetBase<ContourFilter>[] getPresets() {
				// The first value doubles from Weak to Medium to Strong: 2.5, 5, 10. Over the same
				// steps the second value falls from 3 to 1 to 0.5. All three presets leave the
				// third value at 0.
				return new ContourFilter.Preset[]{
						new ContourFilter.Preset(R.string.Strong, "Strong", 10, 0.5f, 0, Color.BLACK),
						new ContourFilter.Preset(R.string.Weak, "Weak", 2.5f, 3, 0, Color.BLACK),
						new ContourFilter.Preset(R.string.Medium, "Medium", 5, 1, 0, Color.BLACK),
				};
			}
		};
	}

	private ContourTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ContourFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// Offset is the only option here that accepts negatives, spanning -10 to 10. Levels span 0
		// to 10 and scale spans 0 to 5.
		bottomMenuBuilder
				.add(new PercentOpt(getString(R.string.t_Levels), R.drawable.ic_edit_black_24dp, 0, 10, filter.u_levels, this))
				.add(new PercentOpt(getString(R.string.t_Scale), R.drawable.ic_grain_black_24dp, 0, 5, filter.u_scale, this))
				.add(new PercentOpt(getString(R.string.t_Offset), R.drawable.ic_looks_black_24dp, -10, 10, filter.u_offset, this))
				.add(new ColorOpt(getString(R.string.t_Contour_color), R.drawable.ic_format_color_fill_black_24dp,
						filter.u_contourColor.get(), this));
		return bottomMenuBuilder;
	}

}
