/*
 * Defines a DilateFilter tool that is flagged advanced, has one preset and exposes one integer
 * threshold. Because the constructor is private, instances are made by createTool on the
 * descriptor from getNewInfo. The constructor then fetches another descriptor for FilterTool.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DilateFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class DilateTool extends FilterTool<DilateFilter> {
	@NonNull
	public static Info<DilateFilter> getNewInfo() {
		return new Info<DilateFilter>(R.string.t_Dilate, "Dilate", "7") {
			private static final long serialVersionUID = -5702120104688228587L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<DilateFilter>  filter) {
				return new DilateTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<DilateFilter> [] getPresets() {
                return new DilateFilter.Preset [] {
                        new DilateFilter.Preset(R.string.Medium, "Medium", 8)
                };
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

		};
	}

    public static final long serialVersionUID = 8614239331388802461L;
    /**
     * Private, so tools are only made through the descriptor's createTool. from and filter may be
     * null and are passed on to FilterTool unchanged.
     */
    private DilateTool(@Nullable Layer from, @Nullable Filter.PresetBase<DilateFilter>  filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new IntOpt(getString(R.string.t_Threshold), R.drawable.ic_exposure_black_24dp, 2, 10, filter.u_threshold, this)
                );
    }
}
