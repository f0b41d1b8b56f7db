/*
 * Provides the offset filter tool, made through its descriptor's createTool, with five presets
 * that shift by a half or three quarters on one or both axes. The offset is one two-component
 * value, u_offset_uu. The menu therefore gives each axis its own slider with its own listener,
 * which writes one component and then refreshes. A third option toggles wrapping directly through
 * the tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.OffsetFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class OffsetTool extends FilterTool<OffsetFilter>
{
    public static final long serialVersionUID = -4013815690054056090L;


    public static final Info<OffsetFilter> getNewInfo()
    {
        return new Info<OffsetFilter>(R.string.t_Offset, "Offset", "5")
        {
            private static final long serialVersionUID = 4021106497601342531L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OffsetFilter> preset)
            {
                return new OffsetTool(layer, preset);
            }


            @Override
            @NonNull
            public Filter.PresetBase<OffsetFilter>[] getPresets()
            {
                // Every preset passes true for the last argument. For example, Swap X 3/4 passes
                // 0.75 on x and 0 on y, while Swap Corners passes 0.5 on both.
                return new OffsetFilter.Preset[]
                        {
                                new OffsetFilter.Preset(R.string.Swap_Corners, "Swap Corners", 0.5f, 0.5f, true),
                                new OffsetFilter.Preset(R.string.Swap_X_1_2, "Swap X 1/2", 0.5f, 0f, true),
                                new OffsetFilter.Preset(R.string.Swap_Y_1_2, "Swap Y 1/2", 0f, 0.5f, true),
                                new OffsetFilter.Preset(R.string.Swap_X_3_4, "Swap X 3/4", 0.75f, 0f, true),
                                new OffsetFilter.Preset(R.string.Swap_Y_3_4, "Swap Y 3/4", 0f, 0.75f, true)
                        };
            }
        };
    }


    private OffsetTool(@Nullable Layer layer, @Nullable Filter.PresetBase<OffsetFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // This PercentOpt overload takes the current component value first, then the bounds 0f and
        // 1f. It takes a custom listener instead of the tool, because a change must touch only one
        // component of u_offset_uu.
        return menuBuilder
                .add(new PercentOpt(getString(R.string.t_X_offset), R.drawable.ic_swap_horiz_black_24dp, filter.u_offset_uu.getX(), 0f, 1f, new OnChangedFloatListener()
                {
                    @Override
                    public void onChanged(float x)
                    {
                        // The write must come before refresh() so that the refresh sees the new x.
                        // Since this listener stands in for the tool, the refresh is called here
                        // by hand.
                        filter.u_offset_uu.setX(x);
                        refresh();
                    }
                }))
                .add(new PercentOpt(getString(R.string.t_Y_offset), R.drawable.ic_swap_vert_black_24dp, filter.u_offset_uu.getY(), 0f, 1f, new OnChangedFloatListener()
                {
                    @Override
                    public void onChanged(float y)
                    {
                        // Same order as the x listener: store y into the shared vector first, then
                        // call refresh().
                        filter.u_offset_uu.setY(y);
                        refresh();
                    }
                }))
                .add(new CheckOpt(getString(R.string.t_Wrap), R.drawable.ic_repeat_black_24dp, filter.u_wrap, this));
    }
}
