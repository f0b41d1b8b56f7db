/*
 * Builds the Gaussian blur tool: a static factory returns an Info descriptor that creates the tool
 * and offers six presets, each with a single float value. The bottom menu has one integer radius
 * slider. Instead of being bound to a filter field, the slider uses a listener that writes the
 * value to the filter through setSigma and then calls refresh.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GaussianFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GaussianTool extends FilterTool<GaussianFilter> {

    public static final long serialVersionUID = -213889630196282928L;


    /**
     * Creates a new Info with the Gaussian string resource, the name "Gaussian" and the tag "2" on
     * every call; the private constructor calls it as well.
     */
    public static Info<GaussianFilter> getNewInfo() {
        return new Info<GaussianFilter>(
                R.string.t_Gaussian, "Gaussian", "2") {

            private static final long serialVersionUID = 8566736374544345766L;

            @Override
            public @NonNull
            FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GaussianFilter> params) {
                return new GaussianTool(layer, params);
            }

            @Override
            public @NonNull Filter.PresetBase<GaussianFilter>[] getPresets() {
                // The "Maximum" preset's 30 matches the slider's upper limit of 30, and every
                // preset value is a whole number, so each preset can be reached exactly with the
                // integer slider.
                return new GaussianFilter.Preset[]{
                        new GaussianFilter.Preset(R.string.t_Minimum, "Minimum", 1f),
                        new GaussianFilter.Preset(R.string.Soft, "Soft", 2f),
                        new GaussianFilter.Preset(R.string.Medium, "Medium", 3f),
                        new GaussianFilter.Preset(R.string.Strong, "Strong", 4f),
                        new GaussianFilter.Preset(R.string.Very_Strong, "Very Strong", 10f),
                        new GaussianFilter.Preset(R.string.t_Maximum, "Maximum", 30f),
                };
            }
        };
    }

    private GaussianTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GaussianFilter> params) {
        super(getNewInfo(), layer, params);
    }

    @Override
    public @Nullable
    MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {
        // The slider starts from the X sigma truncated to an int, so 2.7 shows as 2; the Y sigma
        // is not read here.
        return menu
                .add(new IntOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_filter_center_focus_black_24dp,
                        (int) filter.getSigmaX_c(), 0, 30, new OnChangedIntListener() {
                    @Override
                    public void onChanged(int val) {
                        // The same integer goes into both setSigma arguments, so moving the slider
                        // makes the two sigmas equal even if a preset had set them differently;
                        // refresh() runs after every change.
                        filter.setSigma(val, val);
                        refresh();
                    }
                }));
    }

}
