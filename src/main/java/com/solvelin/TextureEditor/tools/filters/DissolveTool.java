/*
 * Supplies a DissolveFilter tool, marked advanced, with five presets and density and softness
 * sliders. The descriptor's createTool constructs tools through the private constructor, which
 * hands FilterTool a fresh descriptor plus the source layer and preset. Both sliders cover 0 to 1
 * and act directly on filter fields.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DissolveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class DissolveTool extends FilterTool<DissolveFilter> {

	@NonNull
	public static final Info<DissolveFilter> getNewInfo() {
		return new Info<DissolveFilter>(R.string.t_Dissolve, "Dissolve", "6") {
			private static final long serialVersionUID = 3740224972673425516L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<DissolveFilter> filter) {
				return new DissolveTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<DissolveFilter> [] getPresets() {
                // Each preset passes two floats, and all of them lie within the 0 to 1 span the
                // sliders allow. A new array is built on every call.
                return new DissolveFilter.Preset [] {
                        new DissolveFilter.Preset(R.string.Medium, "Medium", 0.5f, 0f),
                        new DissolveFilter.Preset(R.string.Strong, "Strong", 0.3f, 0f),
                        new DissolveFilter.Preset(R.string.t_Dissolve, "Dissolve", 0.2f, 0f),
                        new DissolveFilter.Preset(R.string.t_Erase, "Erase", 0.4f, 1f),
                        new DissolveFilter.Preset(R.string.Soft, "Soft", 0.5f, 1f)
                };
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

		};
	}

    public static final long serialVersionUID = 1024100042954548975L;
    private DissolveTool(@Nullable Layer from, @Nullable Filter.PresetBase<DissolveFilter> filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new PercentOpt(getString(R.string.t_Density), R.drawable.ic_grain_black_24dp, 0f, 1f, filter.u_density, this)
                )
                .add(
                        new PercentOpt(getString(R.string.t_Softness), R.drawable.ic_blur_black_24dp, 0f, 1f, filter.u_softness, this)
                );
    }
}
