/*
 * Registers a Laplace filter tool with six presets and a two-control bottom menu. The controls
 * bind directly to two fields of the filter's rangePass, a contrast percentage and an invert
 * check, and the tool is passed alongside each. Creation goes through Info.createTool because the
 * constructor is private.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LaplaceFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LaplaceTool extends FilterTool<LaplaceFilter> {

    public static final long serialVersionUID = 4611441050920208296L;

    public static Info<LaplaceFilter> getNewInfo() {return new Info<LaplaceFilter>(R.string.t_Laplace, "Laplace", "3") {

        private static final long serialVersionUID = 2569830252232032711L;

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LaplaceFilter> preset) {
            return new LaplaceTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<LaplaceFilter>[] getPresets() {
            // Each preset carries a number and a flag; the flag is true in every entry except Dark
            // Strong.
            return new LaplaceFilter.Preset[] {
                    new LaplaceFilter.Preset(R.string.Medium, "Medium", 10, true),
                    new LaplaceFilter.Preset(R.string.Very_Strong, "Very Strong", 20, true),
                    new LaplaceFilter.Preset(R.string.Strong, "Strong", 15, true),
                    new LaplaceFilter.Preset(R.string.t_Light, "Light", 8, true),
                    new LaplaceFilter.Preset(R.string.Very_Light, "Very Light", 6, true),
                    new LaplaceFilter.Preset(R.string.Dark_Strong, "Dark Strong", 16, false),
            };
        }
    };}

    /**
     * Private, so the tool is built only via createTool, with a fresh Info from getNewInfo.
     */
    private LaplaceTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LaplaceFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // Contrast is allowed from 0 to 20 rather than the 0 to 1 used by the Levels controls, and
        // invert is a boolean check on the same rangePass object.
        return mb
                .add(new PercentOpt(getString(R.string.t_Contrast), R.drawable.ic_size_black_24dp, 0f, 20f, filter.rangePass.u_contrast, LaplaceTool.this))
                .add(new CheckOpt(getString(R.string.t_Invert), R.drawable.ic_invert_colors_black_24dp, filter.rangePass.u_invert, LaplaceTool.this))
                ;
    }
}
