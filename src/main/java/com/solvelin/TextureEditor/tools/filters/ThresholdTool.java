/*
 * Provides the editor tool for the threshold filter. A static factory builds an Info with the
 * tool's name, eleven presets and a createTool method that calls the private constructor. The
 * tool's bottom menu offers a threshold level plus a light and a dark colour. Each option passes
 * this tool as the listener for its changes.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ThresholdFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ThresholdTool extends FilterTool<ThresholdFilter> {

    public static final long serialVersionUID = -4677763998608838602L;

    /**
     * Returns a new anonymous Info on each call, and the constructor calls it too, so each tool
     * gets its own Info; createTool is the way callers construct a ThresholdTool.
     */
    public static Info<ThresholdFilter> getNewInfo() {
        return new Info<ThresholdFilter>(R.string.t_Threshold, "Threshold", "3") {

            // The anonymous Info subclass keeps its own serialVersionUID, independent of the
            // tool's.
            private static final long serialVersionUID = 2156417864562925243L;

            @NonNull
            @Override
            public FilterTool createTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<ThresholdFilter> preset) {
                return new ThresholdTool(relatedLayer, preset);
            }


            @Override
            public @NonNull Filter.PresetBase<ThresholdFilter>[] getPresets() {

                // Each preset pairs one float with two colours, in the order
                // ThresholdFilter.Preset expects; the float ranges from 0.25 to 0.75 across the
                // list.
                return new ThresholdFilter.Preset[] {
                    new ThresholdFilter.Preset(R.string.Noir_Rouge, "Noir Rouge", 0.4F, Color.RED, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Noir_Sunset, "Noir Sunset", 0.4F, 0xFFFF1100, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Light_Rouge, "Light Rouge", 0.65F, Color.RED, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Dark_Rouge, "Dark Rouge", 0.25F, Color.RED, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.t_Light, "Light", 0.25F, Color.WHITE, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Medium, "Medium", 0.5F, Color.WHITE, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Postmodernism, "Postmodernism", 0.5F, 0xFFFFFF00, 0xFFD421DA),
                    new ThresholdFilter.Preset(R.string.Impressionism, "Impressionism", 0.4F, Color.WHITE, 0xFFE98080),
                    new ThresholdFilter.Preset(R.string.Ether, "Ether", 0.5F, 0xFF333333, 0xFFE9F4FF),
                    new ThresholdFilter.Preset(R.string.Heavy, "Heavy", 0.75F, Color.WHITE, Color.BLACK),
                    new ThresholdFilter.Preset(R.string.Old, "Old", 0.6F, 0xFFFFF9E3, 0xFF5E2B12),
                };
            }
        };
    }

    private ThresholdTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<ThresholdFilter> preset) {
        super(getNewInfo(), relatedLayer, preset);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {

        return menu
                .add(new PercentOpt(Tool.getString(R.string.t_Threshold), R.drawable.ic_brightness_6_black_24dp, 0, 1, filter.u_threshold, this))
                .add(new ColorOpt(Tool.getString(R.string.t_Light_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_thresholdWhite.get(), this))
                .add(new ColorOpt(Tool.getString(R.string.t_Dark_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_thresholdBlack.get(), this))
        ;

    }

}
