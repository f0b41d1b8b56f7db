/*
 * Builds the gain filter's tool: a static factory returns an Info descriptor that creates the tool
 * and offers five presets, each with two float settings. The tool's bottom menu has two percent
 * sliders bound to the filter's gain and bias values.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GainFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GainTool extends FilterTool<GainFilter> {
    public static final long serialVersionUID = 6603076502826098448L;


    /**
     * Returns a new Info with the gain string resource, the name "Gain" and the tag "3"; the
     * private constructor also uses it, so each tool owns a separate descriptor.
     */
    public static Info<GainFilter> getNewInfo() {
        return new Info<GainFilter>(
                R.string.t_Gain, "Gain", "3") {

            private static final long serialVersionUID = 5367658617015751625L;

            @Override
            public @NonNull
            FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GainFilter> params) {
                return new GainTool(layer, params);
            }

            @Override
            public @NonNull Filter.PresetBase<GainFilter>[] getPresets() {
                return new GainFilter.Preset[]{
                        new GainFilter.Preset(R.string.Darken, "Darken", 0.05f, 0.05f),
                        new GainFilter.Preset(R.string.Somber, "Somber", 0.8f, 0.2f),
                        new GainFilter.Preset(R.string.t_Stamp, "Stamp", 0.01f, 0.5f),
                        new GainFilter.Preset(R.string.Light_Shadow, "Light Shadow", 0.5f, 0.25f),
                        new GainFilter.Preset(R.string.Depths, "Depths", 0.8f, 0.33f),
                };
            }
        };
    }

    private GainTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GainFilter> params) {
        super(getNewInfo(), layer, params);
    }

    @Override
    public @Nullable
    MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {
        // Gain is limited to 0.1 through 10, so the slider cannot reach zero, while bias runs from
        // 0 through 10; both sliders write into the filter's value objects through this tool.
        return menu
                .add(new PercentOpt(Tool.getString(R.string.t_Gain), R.drawable.ic_brightness_6_black_24dp,
                        0.1f, 10f,
                        filter.u_gain, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Bias), R.drawable.ic_wb_sunny_black_24dp,
                        0f, 10f,
                        filter.u_bias, this));
    }

}
