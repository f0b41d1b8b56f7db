/*
 * Wraps the oil filter as an editor tool. Its descriptor lists three presets, marks the filter as
 * slow and builds tools through the private constructor. The bottom menu holds a single radius
 * option, bound directly to the filter's u_radius_c with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OilFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OilTool extends FilterTool<OilFilter>
{
    public static final long serialVersionUID = -3934990832918272787L;

    public static Info<OilFilter> getNewInfo()
    {
        return new Info<OilFilter>(R.string.t_Oil, "Oil", "3")
        {
            private static final long serialVersionUID = -2898984226670029053L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OilFilter> preset)
            {
                return new OilTool(layer, preset);
            }


            @Override
            @NonNull
            @SuppressWarnings("unchecked")
            public Filter.PresetBase<OilFilter> [] getPresets()
            {
                // Each preset carries a single value, rising 6, 14, 20 from Soft through Medium to
                // Strong.
                return new OilFilter.Preset []
                        {
                                new OilFilter.Preset(R.string.Soft, "Soft", 6),
                                new OilFilter.Preset(R.string.Medium, "Medium", 14),
                                new OilFilter.Preset(R.string.Strong, "Strong", 20),
                        };
            }


            // Always true here; it reports the filter as slow to whatever queries the descriptor.
            @Override
            public boolean isSlow()
            {
                return true;
            }
        };
    }


    private OilTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OilFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // The only adjustable option, with the bounds 0 and 40, edits u_radius_c on the filter
        // owned by the superclass.
        return menuBuilder
                .add(new PixelsOpt(
                        getString(R.string.t_Radius),
                        R.drawable.ic_size_black_24dp,
                        0, 40,
                        filter.u_radius_c, this));
    }
}
