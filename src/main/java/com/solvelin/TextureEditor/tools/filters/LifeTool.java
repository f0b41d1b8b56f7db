/*
 * Registers a Life filter tool that has no settings: its Info marks it advanced, offers a single
 * preset named after the tool, and creates tools only through the private constructor.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LifeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LifeTool extends FilterTool<LifeFilter> {

    public static final long serialVersionUID = 6264807529599955465L;

    public static Info<LifeFilter> getNewInfo() {return new Info<LifeFilter>(R.string.t_Life, "Life", "7") {

        private static final long serialVersionUID = 1211580373231618103L;

        @Override
        public boolean isAdvanced() {return true;}

        @NonNull
        @Override
        public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LifeFilter> preset) {
            return new LifeTool(layer, preset);
        }

        @NonNull
        @Override
        public Filter.PresetBase<LifeFilter>[] getPresets() {
            // The preset takes only a title resource and a name, with no numeric settings, unlike
            // the HighPass or Levels presets.
            return new LifeFilter.Preset[] {
                    new LifeFilter.Preset(R.string.t_Life, "Life"),
            };
        }
    };}

    private LifeTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LifeFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
        // Returns the builder without adding rows, leaving nothing to adjust in the menu.
        return mb;
    }
}
