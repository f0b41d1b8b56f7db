/*
 * Exposes the noise filter as an editor tool through the descriptor from getNewInfo, which creates
 * tools via the private constructor and lists eight presets. The bottom menu gives four options
 * that edit the filter's amount, distribution, monochrome and density fields in place. The
 * distribution is stored as an id rather than as the enum, so the presets and the spinner both
 * convert between the two.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.NoiseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class NoiseTool extends FilterTool<NoiseFilter>
{
    public static final long serialVersionUID = 29983122237137671L;

    public static Info<NoiseFilter> getNewInfo()
    {
        return new Info<NoiseFilter>(R.string.t_Noise, "Noise", "4")
        {
            private static final long serialVersionUID = -5782067638338490524L;


            @Override
            @NonNull
            public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<NoiseFilter> preset)
            {
                return new NoiseTool(layer, preset);
            }


            @Override
            @NonNull
            @SuppressWarnings("unchecked")
            public Filter.PresetBase<NoiseFilter>[] getPresets()
            {
                // Distribution is passed as getId() of the enum constant, the same id form that
                // the spinner below turns back into a constant. Only the three Snow presets pass
                // true for the flag and a last value below 1: 0.15, 0.45 or 0.75. Every other
                // preset passes false and 1f.
                return new NoiseFilter.Preset[]
                        {
                                new NoiseFilter.Preset(R.string.Noisy, "Noisy", 0.25f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1f),
                                new NoiseFilter.Preset(R.string.t_Gaussian, "Gaussian", 0.5f, NoiseFilter.Distribution.GAUSSIAN.getId(), false, 1f),
                                new NoiseFilter.Preset(R.string.Medium_Snow, "Medium Snow", 1f, NoiseFilter.Distribution.GAUSSIAN.getId(), true, 0.45f),
                                new NoiseFilter.Preset(R.string.Light_Snow, "Light Snow", 1f, NoiseFilter.Distribution.GAUSSIAN.getId(), true, 0.15f),

                                new NoiseFilter.Preset(R.string.Extreme, "Extreme", 1f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1f),
                                new NoiseFilter.Preset(R.string.Heavy, "Heavy", 0.75f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1f),
                                new NoiseFilter.Preset(R.string.Medium, "Medium", 0.5f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1f),
                                new NoiseFilter.Preset(R.string.Heavy_Snow, "Heavy Snow", 1f, NoiseFilter.Distribution.GAUSSIAN.getId(), true, 0.75f),
                        };
            }
        };
    }


    /**
     * Private, so callers go through the descriptor's createTool; each call to getNewInfo here
     * builds a new descriptor for this tool.
     */
    private NoiseTool(@Nullable Layer layer, @Nullable Filter.PresetBase<NoiseFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }


    @Override
    @Nullable
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder)
    {
        // The spinner's initial selection is the Distribution that getById finds for the id
        // currently in u_distribution, and addAll fills it with every enum value. Amount and
        // density are both given the bounds 0 and 1.
        return menuBuilder
                .add(new PercentOpt(    getString(R.string.t_Amount), R.drawable.ic_grain_black_24dp, 0, 1, filter.u_amount, this))
                .add(new SpinnerOpt(    getString(R.string.t_Distribution), 0, filter.u_distribution, this, NoiseFilter.Distribution.getById(filter.u_distribution.get())).addAll(NoiseFilter.Distribution.values()))
                .add(new CheckOpt(      getString(R.string.t_Monochrome), R.drawable.ic_palette_black_24dp, filter.u_isMonochrome, this))
                .add(new PercentOpt(    getString(R.string.t_Density), R.drawable.ic_grain_black_24dp, 0, 1, filter.u_density, this));
    }
}
