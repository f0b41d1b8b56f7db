/*
 * Builds the gamma filter's tool, giving the red, green and blue channels separate gamma controls.
 * A static factory returns an Info descriptor that creates the tool through its private
 * constructor and lists nine presets, each with three float values. The bottom menu adds one
 * percent slider per channel, bound to u_rGamma, u_gGamma and u_bGamma.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GammaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GammaTool extends FilterTool<GammaFilter> {
    public static final long serialVersionUID = -529540785004974510L;


    /**
     * Creates a new Info with the gamma string resource, the name "Gamma" and the tag "1" on every
     * call; the constructor calls it too, so each tool has its own descriptor.
     */
    public static Info<GammaFilter> getNewInfo() {
        return new Info<GammaFilter>(
                R.string.t_Gamma, "Gamma", "1") {

            private static final long serialVersionUID = 1074402311773403561L;

            @Override
            public @NonNull
            FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GammaFilter> params) {
                return new GammaTool(layer, params);
            }

            @Override
            public @NonNull Filter.PresetBase<GammaFilter>[] getPresets() {
                // Several presets use values above 2, such as 3f in "More Warm", which lie outside
                // the 0 to 2 range the sliders below allow, so those values can be applied from a
                // preset but not set by dragging a slider.
                return new GammaFilter.Preset[]{
                        new GammaFilter.Preset(R.string.Warm, "Warm", 2f, 1.5f, 1f),
                        new GammaFilter.Preset(R.string.Summmer, "Summer", 1.2f, 0.6f, 0.5f),
                        new GammaFilter.Preset(R.string.Warming, "Warming", 1.5f, 1.25f, 1f),
                        new GammaFilter.Preset(R.string.Autumn, "Autumn", 1.2f, 0.8f, 1.3f),
                        new GammaFilter.Preset(R.string.More_Warm, "More Warm", 3f, 1.875f, 1f),
                        new GammaFilter.Preset(R.string.Winter, "Winter", 0.6f, 1.4f, 2f),
                        new GammaFilter.Preset(R.string.Hot, "Hot", 1.5f, 0.6f, 0.9f),
                        new GammaFilter.Preset(R.string.Spring, "Spring", 2f, 2f, 1f),
                        new GammaFilter.Preset(R.string.Cold, "Cold", 0.6f, 1.5f, 1.5f),
                };
            }
        };
    }

    private GammaTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GammaFilter> params) {
        super(getNewInfo(), layer, params);
    }

    @Override
    public @Nullable
    MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {
        // This PercentOpt overload takes an extra int before the range, with a different value for
        // each channel; every slider runs from 0 to 2 and shares the same icon.
        return menu
                .add(new PercentOpt(Tool.getString(R.string.t_Red_gamma), R.drawable.ic_swap_vertical_circle_black_24dp,
                        0xFFf44336, 0f, 2f,
                        filter.u_rGamma, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Green_gamma), R.drawable.ic_swap_vertical_circle_black_24dp,
                        0xFF4caf50, 0f, 2f,
                        filter.u_gGamma, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Blue_gamma), R.drawable.ic_swap_vertical_circle_black_24dp,
                        0xFF2196f3, 0f, 2f,
                        filter.u_bGamma, this));
    }

}
