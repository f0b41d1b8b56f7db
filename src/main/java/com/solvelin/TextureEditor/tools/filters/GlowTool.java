/*
 * Registers the glow filter as an editor tool, with a descriptor that creates it and supplies
 * presets. The constructor hands a fresh descriptor to FilterTool, and the bottom menu exposes the
 * single amount setting, bound to the filter with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GlowFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GlowTool extends FilterTool<GlowFilter> {

	public static final long serialVersionUID = -285639830843725256L;

	public static FilterTool.Info<GlowFilter> getNewInfo() {

		return new FilterTool.Info<GlowFilter>(R.string.t_Glow, "Glow", "1") {

			private static final long serialVersionUID = -93537955277389926L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GlowFilter> initialPreset) {

				return new GlowTool(layer, initialPreset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<GlowFilter>[] getPresets() {
				// Five presets that differ only in one float, ranging from 0.015 to 0.12. They are
				// listed out of size order, so their order is not a scale.
				return new GlowFilter.Preset[]{
					new GlowFilter.Preset(R.string.t_Low, "Low", 0.06f),
					new GlowFilter.Preset(R.string.t_Very_Low, "Very Low", 0.015f),
					new GlowFilter.Preset(R.string.t_High, "High", 0.12f),
					new GlowFilter.Preset(R.string.t_Lower, "Lower", 0.03f),
					new GlowFilter.Preset(R.string.Medium, "Medium", 0.09f),
				};
			}
		};
	}

	private GlowTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GlowFilter> initialPreset) {
		super(getNewInfo(), layer, initialPreset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {

		// The option passes 0 and 2 as its bounds, far wider than the largest preset value of
		// 0.12.
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_brightness_5_black_24dp, 0, 2, filter.u_amount, this));

		return mb;
	}
}
