/*
 * Offers the opacity filter as an editor tool whose descriptor marks it as advanced and lists six
 * presets. Five presets lower opacity by a fixed fraction and one resets it. The menu gives an
 * opacity fraction option and a type spinner, both bound to the filter's fields. As in the noise
 * tool, the type is stored as an id and mapped back to the enum for the spinner's initial
 * selection.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OpacityFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OpacityTool extends FilterTool<OpacityFilter>
{
    public static final long serialVersionUID = -529540785004974510L;


    public static FilterTool.Info<OpacityFilter> getNewInfo()
    {
        return new Info<OpacityFilter>(R.string.t_Opacity, "Opacity", "6")
        {
            private static final long serialVersionUID = 1074402311773403561L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OpacityFilter> preset)
            {
                return new OpacityTool(layer, preset);
            }


            // Always true, flagging this tool as advanced to callers of the descriptor.
            @Override
            public boolean isAdvanced()
            {
                return true;
            }


            @Override
            @NonNull
            @SuppressWarnings("unchecked")
            public Filter.PresetBase<OpacityFilter>[] getPresets()
            {
                // Each DECREASE preset's fraction matches the percent in its name; for example,
                // Opacity 30% passes 0.3f. The RESET entry also passes 0.5f.
                return new OpacityFilter.Preset[]
                        {
                                new OpacityFilter.Preset(R.string.Opacity_50, "Opacity 50%", OpacityFilter.Type.DECREASE, 0.5f),
                                new OpacityFilter.Preset(R.string.Opacity_75, "Opacity 75%", OpacityFilter.Type.DECREASE, 0.75f),
                                new OpacityFilter.Preset(R.string.Opacity_30, "Opacity 30%", OpacityFilter.Type.DECREASE, 0.3f),
                                new OpacityFilter.Preset(R.string.Opacity_20, "Opacity 20%", OpacityFilter.Type.DECREASE, 0.2f),
                                new OpacityFilter.Preset(R.string.Opacity_10, "Opacity 10%", OpacityFilter.Type.DECREASE, 0.1f),

                                new OpacityFilter.Preset(R.string.Reset_Opacity, "Reset Opacity", OpacityFilter.Type.RESET, 0.5f),
                        };
            }
        };
    }


    private OpacityTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OpacityFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // The opacity option gets the bounds 0 and 1. The spinner starts on the Type that getById
        // finds for the id in u_type and lists every Type value.
        return menuBuilder
                .add(new PercentOpt(
                        getString(R.string.t_Opacity), R.drawable.ic_visibility_black_24dp, 0, 1,
                        filter.u_opacity, this))
                .add(new SpinnerOpt(
                        getString(R.string.t_Type), 0,
                        filter.u_type, this,
                        OpacityFilter.Type.getById(filter.u_type.get()))
                        .addAll(OpacityFilter.Type.values()));
    }
}
