/*
 * Registers a colour inversion tool: getNewInfo builds an Info that marks it advanced, creates an
 * InvertTool through the private constructor and lists one preset; it declares no bottom menu of
 * its own and uses whatever FilterTool provides.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.InvertFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

public class InvertTool extends FilterTool<InvertFilter> {

    public static final long serialVersionUID = -2078481711432447413L;

    public static Info<InvertFilter> getNewInfo() {return new Info<InvertFilter>(R.string.t_Invert, "Invert", "0") {

        private static final long serialVersionUID = -7060296220923847613L;

        @Override
        public boolean isAdvanced() {return true;}

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<InvertFilter> preset) {
            return new InvertTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<InvertFilter>[] getPresets() {
            // Only one preset, named with the same string resource as the tool title.
            return new InvertFilter.Preset[] {
                    new InvertFilter.Preset(R.string.t_Invert, "Invert"),
            };
        }
    };}

    /**
     * Private, so instances come only from Info.createTool, and each one gets a fresh Info from
     * getNewInfo.
     */
    private InvertTool(@Nullable Layer layer, @Nullable Filter.PresetBase<InvertFilter> preset) {
        super(getNewInfo(), layer, preset);
    }
}
