/*
 * Exposes the bulge filter as a tool with a single preset. The bottom menu holds a center submenu
 * with X and Y sliders, plus radius and scale sliders. Their ranges come from the target bounds
 * read once when the menu is built, so later size changes do not move them. Each listener writes
 * to a filter uniform and then calls requestRender.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BulgeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;

public class BulgeTool extends FilterTool<BulgeFilter> {
	private static final long serialVersionUID = 3987866740380096127L;

	public static Info<BulgeFilter> getNewInfo() {
		return new Info<BulgeFilter>(R.string.t_Bulge, "Bulge", "5") {
			private static final long serialVersionUID = -1555347466942268511L;

			@NonNull
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BulgeFilter> preset) {
				return new BulgeTool(layer, preset);
			}

			@NonNull
			public Filter.PresetBase<BulgeFilter>[] getPresets() {
				return new BulgeFilter.Preset[] {
						new BulgeFilter.Preset(R.string.t_Bulge, "Bulge", 0.5f, 0.5f, .5f, .5f),
			};
			}
		};
	}

	private BulgeTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BulgeFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder cmb) {
		Rect bounds = _getTargetBounds();
		// For a 200 x 100 target, center X ranges from -100 to 300 and center Y from -50 to 150,
		// so the center can sit half a size outside either edge.
		float boundsW = bounds.width(), boundsH = bounds.height();
		cmb
			.add(new SeekbarsSubMenu(getString(R.string.t_Center), R.drawable.ic_gps_fixed_black_24dp)
				.add(new PixelsOpt(getString(R.string.t_Center_x), R.drawable.ic_swap_horiz_black_24dp, filter.u_center_cc.getX(), -boundsW / 2, boundsW * 3 / 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float amount) {
						filter.u_center_cc.setX(amount);
						requestRender();
					}
				}))
				.add(new PixelsOpt(getString(R.string.t_Center_x), R.drawable.ic_swap_horiz_black_24dp, filter.u_center_cc.getY(), -boundsH / 2, boundsH * 3 / 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float amount) {
						filter.u_center_cc.setY(amount);
						requestRender();
					}
				}))
		)
			.add(new PixelsOpt(getString(R.string.t_Radius), R.drawable.ic_filter_center_focus_black_24dp, filter.u_radius_c.get(), 1, Math.min(boundsW, boundsH) * 4, new OnChangedFloatListener() {
				@Override
				public void onChanged(float amount) {
					filter.u_radius_c.set(amount);
					requestRender();
				}
			}))
			.add(new PercentOpt(getString(R.string.t_Scale), R.drawable.ic_size_black_24dp, filter.u_scale.get(), -1f, 10f, new OnChangedFloatListener() {
				@Override
				public void onChanged(float amount) {
					filter.u_scale.set(amount);
					requestRender();
				}
			}));


		return cmb;
	}
}
