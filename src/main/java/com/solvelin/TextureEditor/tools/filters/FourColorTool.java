/*
 * Builds the tool for the four-color filter, which lets the user set one color for each corner of
 * the image and a blend operation. A static factory returns an Info descriptor that creates the
 * tool through its private constructor and supplies ten named presets, each giving four colors and
 * a BlendFilter.BlendOperation. The bottom menu holds four color pickers, in the order NW, NE, SW,
 * SE, followed by a blend operation picker, all bound to fields of the filter held by FilterTool.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FourColorFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FourColorTool extends FilterTool<FourColorFilter> {
    public static final long serialVersionUID = 7811584933759930475L;


    /**
     * Each call yields a new Info with the "Stained" string resource, the name "FourColor" and the
     * tag "0"; the constructor calls it as well, so no descriptor is shared between tools.
     */
    public static Info<FourColorFilter> getNewInfo() {
        return new Info<FourColorFilter>(
                R.string.t_Stained, "FourColor", "0") {

            private static final long serialVersionUID = -1555347466942268511L;

            @Override
            public @NonNull
            FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<FourColorFilter> params) {
                // The layer and preset may both be null and are forwarded to FilterTool without
                // checks.
                return new FourColorTool(layer, params);
            }

            @Override
            public @NonNull Filter.PresetBase<FourColorFilter>[] getPresets() {
                // The presets use only VALUE, SATURATION, SCREEN and ADD as blend operations; a
                // fresh array is returned each time.
                return new FourColorFilter.Preset[]{
                        new FourColorFilter.Preset(R.string.Blue_Sunset, "Blue Sunset", 0xFF0000FF, 0xFFFF0000, 0xFFFF0000, 0xFF0000FF, BlendFilter.BlendOperation.VALUE),
                        new FourColorFilter.Preset(R.string.Crown, "Crown", 0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FF00, BlendFilter.BlendOperation.VALUE),
                        new FourColorFilter.Preset(R.string.Ruby, "Ruby", 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFF0000, BlendFilter.BlendOperation.SATURATION),

                        new FourColorFilter.Preset(R.string.Classic_Red, "Classic Red", Color.WHITE, Color.WHITE, 0xFFFF0000, 0xFFFFF800, BlendFilter.BlendOperation.VALUE),
                        new FourColorFilter.Preset(R.string.Disco, "Disco", Color.WHITE, 0xFFFF0000, 0xFFFFFF00, Color.WHITE, BlendFilter.BlendOperation.VALUE),
                        new FourColorFilter.Preset(R.string.Green_Soda, "Green Soda", Color.WHITE, 0xFF00FF00, 0xFF00FF00, 0xFF000000, BlendFilter.BlendOperation.VALUE),
                        new FourColorFilter.Preset(R.string.Blue_Sky, "Blue Sky", 0xFF0000FF, Color.WHITE, Color.WHITE, 0xFF0000FF, BlendFilter.BlendOperation.SCREEN),
                        new FourColorFilter.Preset(R.string.Colorful_Paint, "Colorful Paint", 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF00FF, BlendFilter.BlendOperation.ADD),
                        new FourColorFilter.Preset(R.string.Sunrise, "Sunrise", 0xFFffb200, 0xFFfff059, 0xFFFF0000, 0xFF770000, BlendFilter.BlendOperation.SCREEN),
                        new FourColorFilter.Preset(R.string.Pinky, "Pinky", Color.WHITE, 0xFFFF00FF, 0xFFFF00FF, Color.WHITE, BlendFilter.BlendOperation.ADD),
                };
            }
        };
    }

    private FourColorTool(@Nullable Layer layer, @Nullable Filter.PresetBase<FourColorFilter> params) {
        super(getNewInfo(), layer, params);
    }

    @Override
    public @Nullable
    MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {
        // Color options receive the current color read from each corner field when the menu is
        // built, whereas the blend option is given the u_operation field itself together with this
        // tool.
        return menu
                .add(new ColorOpt(Tool.getString(R.string.t_Color_NW), R.drawable.ic_area_nw_black_24dp,
                        filter.u_colorNW.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_Color_NE), R.drawable.ic_area_ne_black_24dp,
                        filter.u_colorNE.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_Color_SW), R.drawable.ic_area_sw_black_24dp,
                        filter.u_colorSW.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_Color_SE), R.drawable.ic_area_se_black_24dp,
                        filter.u_colorSE.get(), this))
                .add(new BlendOperationOpt(R.drawable.ic_invert_colors_black_24dp,
                        filter.u_operation,
                        this));
    }

}
