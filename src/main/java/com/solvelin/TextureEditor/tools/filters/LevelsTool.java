/*
 * Registers a levels tool with six presets. Its bottom menu has four percentage sliders, each
 * limited to 0 to 1 and each bound to one of the filter's low, high, low-out and high-out fields,
 * with the tool passed alongside. The Info creates tools through the private constructor, and each
 * tool gets its own fresh Info.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LevelsFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LevelsTool extends FilterTool<LevelsFilter> {

    public static final long serialVersionUID = -2285793948294019950L;

    public static Info<LevelsFilter> getNewInfo() {return new Info<LevelsFilter>(R.string.t_Levels, "Levels", "1") {

        private static final long serialVersionUID = -2421722537071411881L;

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LevelsFilter> preset) {
            return new LevelsTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<LevelsFilter>[] getPresets() {
            // Each preset holds four numbers, all within 0 to 1, matching the slider range below;
            // the last number is 1 in every entry.
            return new LevelsFilter.Preset[] {
                    new LevelsFilter.Preset(R.string.Shade, "Shade", 0.65f, 1, 0.6f, 1),
                    new LevelsFilter.Preset(R.string.Less_sun, "Less sun", 0.575f, 1, 0.55f, 1),
                    new LevelsFilter.Preset(R.string.Darken, "Darken", 0.7f, 1, 0.6f, 1),
                    new LevelsFilter.Preset(R.string.Amplify, "Amplify", 0.2f, 0.8f, 0, 1),
                    new LevelsFilter.Preset(R.string.Intensify, "Intensify", 0.4f, 0.7f, 0, 1),
                    new LevelsFilter.Preset(R.string.White_Wash, "White Wash", 0, 0.3f, 0, 1),
            };
        }
    };}

    private LevelsTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LevelsFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // The four sliders appear as low in, high in, low out and high out. Matching low and high
        // rows reuse the same two icons, so only the labels tell input rows from output rows.
        return mb
                .add(new PercentOpt(getString(R.string.t_Low_in), R.drawable.ic_brightness_7_black_24dp, 0f, 1f, filter.u_low, LevelsTool.this))
                .add(new PercentOpt(getString(R.string.t_High_in), R.drawable.ic_brightness_5_black_24dp, 0f, 1f, filter.u_high, LevelsTool.this))
                .add(new PercentOpt(getString(R.string.t_Low_out), R.drawable.ic_brightness_7_black_24dp, 0f, 1f, filter.u_lowOut, LevelsTool.this))
                .add(new PercentOpt(getString(R.string.t_High_out), R.drawable.ic_brightness_5_black_24dp, 0f, 1f, filter.u_highOut, LevelsTool.this));
    }
}
