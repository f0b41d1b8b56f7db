/*
 * Provides the editor tool for the swim filter. A static factory builds an Info that names the
 * tool, lists five presets and creates tool instances through the private constructor. Each tool
 * builds a bottom menu whose options edit the filter's fields. Amount and scale are shown as
 * fractions of the target's smaller side and converted back to absolute values on each change. The
 * remaining options bind directly to filter fields, with the tool itself passed as the listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SwimFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SwimTool extends FilterTool<SwimFilter> {

    public static final long serialVersionUID = 1419524130176674038L;

    /**
     * Builds a new anonymous Info on every call, and the constructor calls it too, so each tool
     * gets its own Info instance; because the constructor is private, createTool is the way
     * callers obtain a SwimTool.
     */
    public static Info<SwimFilter> getNewInfo() {
        return new Info<SwimFilter>(R.string.t_Swim, "Swim", "5") {

            // The anonymous Info subclass declares its own serialVersionUID, separate from the
            // tool's, so its serialized form has a fixed version of its own.
            private static final long serialVersionUID = 1877847539916048080L;

            @NonNull
            @Override
            public FilterTool createTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<SwimFilter> preset) {
                return new SwimTool(relatedLayer, preset);
            }


            @Override
            public @NonNull Filter.PresetBase<SwimFilter>[] getPresets() {

                // Each preset passes six float values, interpreted in the order SwimFilter.Preset
                // expects; the presets differ in only some of these, and the rest repeat the same
                // values.
                return new SwimFilter.Preset[] {
                    new SwimFilter.Preset(R.string.Ripples, "Ripples", 0.1F, 0.3F, 1.F, 0F, 1F, 0F),
                    new SwimFilter.Preset(R.string.Distort, "Distort", 0.3F, 0.3F, 1.F, 0F, 1F, 0F),
                    new SwimFilter.Preset(R.string.Splatter, "Splatter", 1F, 0.25F, 1.F, 0F, 1F, 0F),
                    new SwimFilter.Preset(R.string.Flag, "Flag", 0.1F, 0.5F, 1.F, 0F, 1F, 0F),
                    new SwimFilter.Preset(R.string.Drape, "Drape", 0.5F, 0.25F, 10.F, 0F, 1F, 0F),
                };
            }
        };
    }

    private SwimTool(@Nullable Layer relatedLayer, @Nullable Filter.PresetBase<SwimFilter> preset) {
        super(getNewInfo(), relatedLayer, preset);
    }

    @Override
    public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu) {

        // amount and scale are edited as a fraction of the smaller side of the target
        float s = (float) Math.min(_getTargetBounds().width(), _getTargetBounds().height());

        // s is read once, when the menu is built, so later changes to the target bounds do not
        // alter the conversion; for example, on a 400x300 target s is 300, a stored amount of 30
        // appears as 0.1, and moving the slider to 0.5 stores 150.
        return menu
                .add(new PercentOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_panorama_vertical_black_24dp, filter.u_amount_c.get() / s, 0F, 1F, new OnChangedFloatListener() {
                    @Override public void onChanged(float v) {
                        filter.u_amount_c.set(v * s);
                        refresh();
                    }
                }))
                .add(new PercentOpt(Tool.getString(R.string.t_Scale), R.drawable.ic_size_black_24dp, filter.u_scale_c.get() / s, 0.01F, 1F, new OnChangedFloatListener() {
                    @Override public void onChanged(float v) {
                        filter.u_scale_c.set(v * s);
                        refresh();
                    }
                }))
                .add(new PercentOpt(Tool.getString(R.string.t_Stretch), R.drawable.ic_swap_horiz_black_24dp, 0.1F, 10F, filter.u_stretch, this).setGeometricSeekbar(true))
                .add(new DegreesOpt(Tool.getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Turbulence), R.drawable.ic_leak_add_black_24dp, 0F, 10F, filter.u_turbulence, this))
                .add(new PercentOpt(Tool.getString(R.string.t_Time), R.drawable.ic_exposure_black_24dp, 0F, 1F, filter.u_time, this))
        ;

    }

}
