/*
 * Registers a high-pass filter tool. getNewInfo builds a fresh Info whose createTool makes a
 * HighPassTool and whose getPresets supplies five fixed presets. The private constructor hands its
 * own new Info to FilterTool, so tools are only reached through createTool. The bottom menu offers
 * one radius slider that reads and writes the filter's gaussian sigma.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.HighPassFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class HighPassTool extends FilterTool<HighPassFilter> {

    public static final long serialVersionUID = 2052186753252872772L;

    /**
     * Each call returns a new anonymous Info, so callers and every tool instance get separate Info
     * objects.
     */
    public static Info<HighPassFilter> getNewInfo() {return new Info<HighPassFilter>(R.string.t_High_pass, "HighPass", "3") {

        private static final long serialVersionUID = 7281832765812396976L;

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<HighPassFilter> preset) {
            return new HighPassTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<HighPassFilter>[] getPresets() {
            return new HighPassFilter.Preset[] {
                    new HighPassFilter.Preset(R.string.t_Normal, "Normal", 2),
                    new HighPassFilter.Preset(R.string.Very_Strong, "Very Strong", 10),
                    new HighPassFilter.Preset(R.string.Soft, "Soft", 1),
                    new HighPassFilter.Preset(R.string.Strong, "Strong", 4),
                    new HighPassFilter.Preset(R.string.Very_Soft, "Very Soft", 0.4f),
            };
        }
    };}

    private HighPassTool(@Nullable Layer layer, @Nullable Filter.PresetBase<HighPassFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // The slider shows five times the X sigma, truncated to int, over 0 to 50, so sigma spans
        // 0 to 10; for example, sigma 1.3 displays as 6.
        return mb.add(new IntOpt(getString(R.string.t_Radius), R.drawable.ic_corner_black_24dp, (int) (5 * filter.gaussian.getSigmaX_c()), 0, 50, new OnChangedIntListener() {
            @Override
            public void onChanged(int v) {
                // Both axes get the same sigma, v / 5, so a slider value of 10 gives sigma 2 in X
                // and Y, and refresh() follows each edit.
                filter.gaussian.setSigma(v / 5f, v / 5f);
                refresh();
            }
        }));
    }
}
