/*
 * Registers the motion blur filter as an editor tool. getNewInfo builds the descriptor, and its
 * createTool is the way to get a tool, since the constructor is private. Its getPresets supplies
 * three fixed presets. Each new tool passes a fresh descriptor to FilterTool, which holds the
 * filter. onCreateBottomMenu's four options then read and write that filter's fields, with the
 * tool itself passed as each option's change listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MotionBlurFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MotionBlurTool extends FilterTool<MotionBlurFilter>
{
    private static final long serialVersionUID = 3505156843979593297L;

    public static Info<MotionBlurFilter> getNewInfo()
    {
        return new Info<MotionBlurFilter>(R.string.t_Motion_blur, "MotionBlur", "2")
        {
            private static final long serialVersionUID = -3380232487508379594L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MotionBlurFilter> preset)
            {
                return new MotionBlurTool(layer, preset);
            }


            @Override
            @NonNull
            @SuppressWarnings("unchecked")
            public Filter.PresetBase<MotionBlurFilter> [] getPresets()
            {
                // A fresh array is returned on each call. Swirl and Vortex both pass zero for the
                // first three numeric arguments and differ only in the last one, 20 against 60.
                return new MotionBlurFilter.Preset []
                        {
                                new MotionBlurFilter.Preset(R.string.t_Motion_blur, "Motion blur", 5f, 200f, 0.05f, 2),
                                new MotionBlurFilter.Preset(R.string.Swirl, "Swirl", 0f, 0f, 0f, 20),
                                new MotionBlurFilter.Preset(R.string.Vortex, "Vortex", 0f, 0f, 0f, 60),
                        };
            }
        };
    }


    private MotionBlurTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MotionBlurFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // Each option is bound to a field of filter, which the superclass constructor sets up, so
        // the menu can only be built after construction. The distance option gets bounds 0 and 20
        // and the zoom option gets bounds 0 and 5.
        return menuBuilder
                .add(new PixelsOpt(  getString(R.string.t_Distance), R.drawable.ic_swap_horiz_black_24dp, 0, 20, filter.u_moveDistance_c, this))
                .add(new DegreesOpt( getString(R.string.t_Angle),    R.drawable.ic_rotate_left_black_24dp, filter.u_moveAngleDeg, DegreesOpt.Unit.DEGREES, this))
                .add(new PercentOpt( getString(R.string.t_Zoom),     R.drawable.ic_swap_horiz_black_24dp, 0, 5, filter.u_zoom, this))
                .add(new DegreesOpt( getString(R.string.t_Rotation), R.drawable.ic_rotate_left_black_24dp, filter.u_rotationDeg, DegreesOpt.Unit.DEGREES, this));
    }
}
