/*
 * Registers the outline filter as an advanced editor tool that has one preset and no adjustable
 * options. Tools come only from the descriptor's createTool, because the constructor is private.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OutlineFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OutlineTool extends FilterTool<OutlineFilter>
{
    public static final long serialVersionUID = 4394473705899838934L;


    public static Info<OutlineFilter> getNewInfo()
    {
        return new Info<OutlineFilter>(R.string.t_Outline, "Outline", "7")
        {
            private static final long serialVersionUID = -3596653154056955065L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OutlineFilter> preset)
            {
                return new OutlineTool(layer, preset);
            }


            @Override
            public boolean isAdvanced()
            {
                return true;
            }


            @Override
            @NonNull
            @SuppressWarnings("unchecked")
            public Filter.PresetBase<OutlineFilter> [] getPresets()
            {
                // The sole preset passes only its label and name, with no numeric settings.
                return new OutlineFilter.Preset []
                        {
                                new OutlineFilter.Preset(R.string.t_Outline, "Outline"),
                        };
            }
        };
    }


    private OutlineTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OutlineFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // The builder is returned unchanged, so the tool adds no options; callers still get the
        // builder back rather than null, though the return is marked @Nullable.
        return menuBuilder;
    }
}
