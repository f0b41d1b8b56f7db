/*
 * Registers a DespeckleFilter tool that has one preset and no adjustable options. getNewInfo
 * builds a descriptor whose createTool is the only way to reach the private constructor. That
 * constructor calls getNewInfo again and passes the fresh descriptor to FilterTool, together with
 * the source layer and the preset.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DespeckleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class DespeckleTool extends FilterTool<DespeckleFilter> {

	@NonNull
	public static Info<DespeckleFilter> getNewInfo() {
		return new Info<DespeckleFilter>(R.string.t_Despeckle, "Despeckle", "2") {
			private static final long serialVersionUID = 1367082953280848580L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<DespeckleFilter>  filter) {
				return new DespeckleTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<DespeckleFilter> [] getPresets() {
                // Only one preset is offered, and a new array is built on each call, so callers
                // never share or alter one list.
                return new DespeckleFilter.Preset [] {
                        new DespeckleFilter.Preset(R.string.t_Despeckle, "Despeckle")
                };
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

		};
	}

    public static final long serialVersionUID = -7981727414617981150L;
    private DespeckleTool(@Nullable Layer from, @Nullable Filter.PresetBase<DespeckleFilter>  filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        // Nothing is added, so the bottom menu comes back exactly as it was passed in.
        return bottomMenuBuilder;
    }
}
