/*
 * Exposes the bump filter as a tool whose five presets each set a single amount. Its bottom menu
 * has one percent slider bound to filter.u_amount, with the tool itself passed as the last
 * argument.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BumpFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BumpTool extends FilterTool<BumpFilter> {
	public static final long serialVersionUID = 5779575535386440849L;

	public static Info<BumpFilter> getNewInfo() {
		return new Info<BumpFilter>(R.string.t_Bump, "Bump", "3") {
			public static final long serialVersionUID = -3491987641314387659L;

			@NonNull
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BumpFilter> preset) {
				return new BumpTool(layer, preset);
			}

			@NonNull
			public Filter.PresetBase<BumpFilter>[] getPresets() {
				// The presets span 0.5 to 50 and are listed in display order, not by size.
				return new BumpFilter.Preset[] {
						new BumpFilter.Preset(R.string.t_Light, "Light", 0.5f),
						new BumpFilter.Preset(R.string.t_Drawing, "Drawing", 10f),
						new BumpFilter.Preset(R.string.Soft, "Soft", 1f),
						new BumpFilter.Preset(R.string.t_Outline, "Outline", 2f),
						new BumpFilter.Preset(R.string.Ghost, "Ghost", 50f),
			};
			}
		};
	}

	private BumpTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BumpFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder cmb) {
		// The range 0.1 to 50 spans a factor of 500, and the geometric seekbar mode is switched on
		// for it. Every preset, from 0.5 to 50, falls inside this range.
		cmb.add(new PercentOpt(getString(R.string.t_Amount), R.drawable.ic_corner_black_24dp, 0.1f, 50, filter.u_amount, this).setGeometricSeekbar(true));
		return cmb;
	}
}
