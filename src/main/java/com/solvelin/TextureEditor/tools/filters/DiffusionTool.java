/*
 * Offers a DiffusionFilter tool with six presets and three controls bound directly to filter
 * fields. getNewInfo returns the descriptor whose createTool reaches the private constructor,
 * which passes a fresh descriptor, the source layer and the chosen preset up to FilterTool. The
 * bottom menu adds two checkboxes, for u_serpentine and u_colorDither, and a levels control. Each
 * control is given its filter field and the tool itself.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DiffusionFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class DiffusionTool extends FilterTool<DiffusionFilter> {

	@NonNull
	public static Info<DiffusionFilter> getNewInfo() {
		return new Info<DiffusionFilter>(R.string.t_Diffusion, "Diffusion", "3") {
			private static final long serialVersionUID = -4531206514959253037L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<DiffusionFilter> filter) {
				return new DiffusionTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<DiffusionFilter> [] getPresets() {
                // The array is created as DiffusionFilter.Preset[] but returned as
                // PresetBase<DiffusionFilter>[]. Java arrays keep their runtime type, so storing
                // any other PresetBase subtype into this array would throw ArrayStoreException.
                return new DiffusionFilter.Preset [] {
                        new DiffusionFilter.Preset(R.string.Soft_Giffy, "Soft Giffy", false, true, 9f),
                        new DiffusionFilter.Preset(R.string.Soft_Dither, "Soft Dither", false, false, 6f),
                        new DiffusionFilter.Preset(R.string.Scatter, "Scatter", true, true, 7f),
                        new DiffusionFilter.Preset(R.string.Disperse, "Disperse", true, true, 12f),
                        new DiffusionFilter.Preset(R.string.Giffy, "Giffy", false, true, 6f),
                        new DiffusionFilter.Preset(R.string.Old_Dither, "Old Dither", true, false, 5f)
                };
			}
		};
	}

    public static final long serialVersionUID = 5236393338725552363L;
    private DiffusionTool(@Nullable Layer from, @Nullable Filter.PresetBase<DiffusionFilter> filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new CheckOpt(getString(R.string.t_Serpentine), R.drawable.ic_brush_black_24dp, filter.u_serpentine, this)
                )
                .add(
                        new CheckOpt(getString(R.string.t_Color_dither), R.drawable.ic_invert_colors_black_24dp, filter.u_colorDither, this)
                )
                .add(
                        new PixelsOpt(getString(R.string.t_Levels), R.drawable.ic_exposure_black_24dp, 2f, 20f, filter.u_levels, this)
                );
    }
}
