/*
 * Defines an ErodeFilter tool, flagged advanced, with four presets and a single integer threshold
 * control. Tools are made by createTool on the descriptor from getNewInfo, which calls the private
 * constructor. That constructor fetches another descriptor and passes it to FilterTool along with
 * the source layer and preset.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ErodeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ErodeTool extends FilterTool<ErodeFilter> {
	@NonNull
	public static Info<ErodeFilter> getNewInfo() {
		return new Info<ErodeFilter>(R.string.t_Erode, "Erode", "7") {
			private static final long serialVersionUID = 8405974986105470411L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<ErodeFilter>  filter) {
				return new ErodeTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<ErodeFilter> [] getPresets() {
                // The preset integers rise 2, 4, 7, 10 from Soft to Extreme, and all of them fall
                // within the 1 to 10 range of the threshold control.
                return new ErodeFilter.Preset [] {
                        new ErodeFilter.Preset(R.string.Soft, "Soft", 2),
                        new ErodeFilter.Preset(R.string.Medium, "Medium", 4),
                        new ErodeFilter.Preset(R.string.Strong, "Strong", 7),
                        new ErodeFilter.Preset(R.string.Extreme, "Extreme", 10)
                };
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

		};
	}

    private static final long serialVersionUID = -4026269143372132181L;
    private ErodeTool(@Nullable Layer from, @Nullable Filter.PresetBase<ErodeFilter>  filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new IntOpt(getString(R.string.t_Threshold), R.drawable.ic_exposure_black_24dp, 1, 10, filter.u_threshold, this)
                );
    }
}
