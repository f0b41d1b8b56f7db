/*
 * Registers an alpha-inversion tool with no adjustable options: its Info marks it advanced,
 * creates an InvertAlphaTool through the private constructor and offers a single preset.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.InvertAlphaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class InvertAlphaTool extends FilterTool<InvertAlphaFilter> {

    public static final long serialVersionUID = 1271571789136113732L;

    public static Info<InvertAlphaFilter> getNewInfo() {return new Info<InvertAlphaFilter>(R.string.t_Invert_alpha, "InvertAlpha", "6") {

        private static final long serialVersionUID = -4569119135490076188L;

        // Always reports this tool as advanced; the Info objects of HighPassTool and
        // KaleidoscopeTool do not override this.
        @Override
        public boolean isAdvanced() {return true;}

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<InvertAlphaFilter> preset) {
            return new InvertAlphaTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<InvertAlphaFilter>[] getPresets() {
            // A one-element array, so the preset list offers only this entry, which reuses the
            // tool's own title string.
            return new InvertAlphaFilter.Preset[] {
                    new InvertAlphaFilter.Preset(R.string.t_Invert_alpha, "Invert alpha"),
            };
        }
    };}

    private InvertAlphaTool(@Nullable Layer layer, @Nullable Filter.PresetBase<InvertAlphaFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // Returns the builder untouched, so no option rows are added for this filter.
        return mb;
    }
}
