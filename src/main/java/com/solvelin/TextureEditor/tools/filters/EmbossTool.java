/*
 * Builds an EmbossFilter tool with eight presets and four controls: two angles, a height and an
 * emboss checkbox. createTool on the getNewInfo descriptor is the only way to reach the private
 * constructor, which passes a fresh descriptor, the source layer and the preset to FilterTool. The
 * controls read and write the filter fields u_azimuthDeg, u_elevationDeg, u_bumpHeight and
 * u_emboss directly, with no conversion in between.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.EmbossFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class EmbossTool extends FilterTool<EmbossFilter> {

	@NonNull
	public static Info<EmbossFilter> getNewInfo() {
		return new Info<EmbossFilter>(R.string.t_Emboss, "Emboss", "3") {
			private static final long serialVersionUID = -2833384580933915805L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<EmbossFilter> filter) {
				return new EmbossTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<EmbossFilter> [] getPresets() {
                // All eight presets share 135 as their first number. The four whose final flag is
                // true are listed before the four whose flag is false.
                return new EmbossFilter.Preset [] {
                        new EmbossFilter.Preset(R.string.Hard_Overdraw, "Hard Overdraw", 135f, 45f, 10f, true),
                        new EmbossFilter.Preset(R.string.Colored_Emboss, "Colored Emboss", 135f, 35f, 5f, true),
                        new EmbossFilter.Preset(R.string.Max_Overdraw, "Max Overdraw", 135f, 45f, 20f, true),
                        new EmbossFilter.Preset(R.string.Overdraw, "Overdraw", 135f, 45f, 5f, true),
                        new EmbossFilter.Preset(R.string.t_Stamp, "Stamp", 135f, 45f, 5f, false),
                        new EmbossFilter.Preset(R.string.t_Drawing, "Drawing", 135f, 90f, 5f, false),
                        new EmbossFilter.Preset(R.string.Dark_Drawing, "Dark Drawing", 135f, 0f, 7.5f, false),
                        new EmbossFilter.Preset(R.string.Inset, "Inset", 135f, 135f, 5f, false)
                };
			}

		};
	}

    public static final long serialVersionUID = -2454688141094513820L;
    private EmbossTool(@Nullable Layer from, @Nullable Filter.PresetBase<EmbossFilter> filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new DegreesOpt(getString(R.string.t_Azimuth), R.drawable.ic_rotate_left_black_24dp, filter.u_azimuthDeg, DegreesOpt.Unit.DEGREES, this)
                )
                .add(
                        new DegreesOpt(getString(R.string.t_Elevation), R.drawable.ic_brightness_4_black_24dp, filter.u_elevationDeg, DegreesOpt.Unit.DEGREES, this)
                )
                .add(
                        new PercentOpt(getString(R.string.t_Height), R.drawable.ic_size_black_24dp, 0f, 100f, filter.u_bumpHeight, this)
                )
                .add(
                        new CheckOpt(getString(R.string.t_Emboss), R.drawable.ic_palette_black_24dp, filter.u_emboss, this)
                );
    }
}
