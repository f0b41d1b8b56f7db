/*
 * Exposes the box blur filter as a tool with five presets and a bottom menu of three controls: a
 * paired X/Y radius, an iteration count and a premultiply-alpha check box. Each control writes its
 * value into the filter and then calls requestRender so the change is redrawn.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BoxBlurFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BoxBlurTool extends FilterTool<BoxBlurFilter> {
	public static final long serialVersionUID = -4603466778292315673L;

	public static Info<BoxBlurFilter> getNewInfo() {
		return new Info<BoxBlurFilter>(R.string.t_Blur, "Blur", "2") {
			public static final long serialVersionUID = -8309409932165893253L;

			@NonNull
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BoxBlurFilter> preset) {
				return new BoxBlurTool(layer, preset);
			}

			@NonNull
			public Filter.PresetBase<BoxBlurFilter>[] getPresets() {
				// All presets share 5 as their last value and differ only in the first two, for
				// example Fast Run (10, 0) against Fast Fall (0, 10).
				return new BoxBlurFilter.Preset[] {
						new BoxBlurFilter.Preset(R.string.Smooth, "Smooth", 2f, 2f, 5),
						new BoxBlurFilter.Preset(R.string.Fog, "Fog", 10f, 10f, 5),
						new BoxBlurFilter.Preset(R.string.Fast_Run, "Fast Run", 10f, 0, 5),
						new BoxBlurFilter.Preset(R.string.Dull, "Dull", 1f, 1f, 5),
						new BoxBlurFilter.Preset(R.string.Fast_Fall, "Fast Fall", 0, 10f, 5),
			};
			}
		};
	}

	private BoxBlurTool(@Nullable Layer layer, @Nullable Filter.PresetBase<BoxBlurFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder cmb) {
		// Both radii range from 0 to 10 and start from the filter's current values. setRadius
		// always receives both axes together, so moving one slider also reapplies the other.
		PixelsXYOpt radiusOp = new PixelsXYOpt(getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, null,
				filter.getRadiusX_c(),
				0f, 10f,
				null,
				filter.getRadiusY_c(),
				0f, 10f,
				new PixelsXYOpt.OnChange() {
					@Override
					public void onChange(float valueX, float valueY, @NonNull PixelsXYOpt.ChangeSource source) {
						filter.setRadius(valueX, valueY);
						requestRender();
					}
				}
		);
		cmb.add(radiusOp);

		// Iterations are limited to 1 through 5 and start from the filter's current count.
		IntOpt iterationsOpt = new IntOpt(getString(R.string.t_Iterations), R.drawable.ic_camera_black_24dp, filter.getIterations(), 1, 5,
				new OnChangedIntListener() {
					@Override
					public void onChanged(int iterations) {
						filter.setIterations(iterations);
						requestRender();
					}
				}
		);
		cmb.add(iterationsOpt);

		CheckOpt premultiplyOp = new CheckOpt(getString(R.string.t_Premultiply_alpha), R.drawable.ic_check_box_black_24dp, filter.getPremultiplyAlpha(),
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						filter.setPremultiplyAlpha(item.isChecked());
						requestRender();
						// Returning true marks the click as handled.
						return true;
					}
				}
		);
		cmb.add(premultiplyOp);

		return cmb;
	}
}
