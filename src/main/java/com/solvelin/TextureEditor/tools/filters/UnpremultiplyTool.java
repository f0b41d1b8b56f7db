/*
 * Declares the unpremultiply filter tool, which has one preset and no adjustable options.
 * getNewInfo supplies the Info that creates the tool and lists its preset, and the bottom menu is
 * handed back untouched. The Info also marks the tool as advanced.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.UnpremultiplyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class UnpremultiplyTool extends FilterTool<UnpremultiplyFilter> {

	private static final long serialVersionUID = -9078693811886045320L;

	public static Info<UnpremultiplyFilter> getNewInfo() {
		return new Info<UnpremultiplyFilter>(R.string.t_Unpremultiply, "Unpremultiply", "6") {

			private static final long serialVersionUID = 2200494825277015530L;

			@Override
			@NonNull public FilterTool createTool(@Nullable Layer d, @Nullable Filter.PresetBase<UnpremultiplyFilter> preset) {
				return new UnpremultiplyTool(d, preset);
			}

			@Override
			@NonNull public Filter.PresetBase<UnpremultiplyFilter>[] getPresets() {
				// The single preset reuses the tool's own title string and name.
				return new UnpremultiplyFilter.Preset[] {
					new UnpremultiplyFilter.Preset(R.string.t_Unpremultiply, "Unpremultiply")
				};
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	private UnpremultiplyTool(@Nullable Layer d, @Nullable Filter.PresetBase<UnpremultiplyFilter> preset) {
		super(getNewInfo(), d, preset);
	}

	/**
	 * Nothing is added, so the caller gets back the same builder it passed in, despite the
	 * Nullable mark.
	 */
	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) { return menuBuilder; }
}
