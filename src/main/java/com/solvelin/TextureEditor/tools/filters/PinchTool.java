/*
 * Builds the pinch filter tool: a static factory returns an Info with seven presets and a tool
 * creator, and the tool's bottom menu edits angle, center, radius and amount. Center and radius
 * are held on the filter in pixel terms but shown as fractions of the target bounds. The menu
 * therefore converts both ways, using bounds read once when the menu is built.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PinchFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class PinchTool extends FilterTool<PinchFilter> {

	public static final long serialVersionUID = 2973112321669000600L;

	public static Info<PinchFilter> getNewInfo() {
		return new Info<PinchFilter>(R.string.t_Pinch, "Pinch", "5") {

			private static final long serialVersionUID = -2653767255317744971L;

			@Override
			@NonNull
			public FilterTool<PinchFilter> createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PinchFilter> preset) {
				return new PinchTool(layer, preset);
			}

			@Override
			@NonNull
			public Filter.PresetBase<PinchFilter>[] getPresets() {
				// Swirl and Black Hole are the only presets whose first value is nonzero, at 180
				// and 360; the other five start with 0.
				return (PinchFilter.Preset<PinchFilter>[]) new PinchFilter.Preset[] {
				new PinchFilter.Preset<>(R.string.Medium, "Medium", 0, 0.5f, 0.5f, 0.5f, 0.5f),
				new PinchFilter.Preset<>(R.string.t_Minimum, "Minimum", 0, 0.5f, 0.5f, 0.5f, 0.25f),
				new PinchFilter.Preset<>(R.string.Strong, "Strong", 0, 0.5f, 0.5f, 1, 0.5f),
				new PinchFilter.Preset<>(R.string.Melt, "Melt", 0, 0.5f, 1, 1.5f, 0.7f),
				new PinchFilter.Preset<>(R.string.Swirl, "Swirl", 180, 0.5f, 0.5f, 0.5f, 1f),
				new PinchFilter.Preset<>(R.string.Bowtie, "Bowtie", 0, 0.5f, 0.5f, 1.5f, 0.6f),
				new PinchFilter.Preset<>(R.string.Black_Hole, "Black Hole", 360, 0.5f, 0.5f, 1.2f, 0.3f)
				};

			}
		};
	}

	private PinchTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PinchFilter> presetBase) {
		super(getNewInfo(), layer, presetBase);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// The bounds and the derived w, h and min are captured here and reused by the listeners
		// below. They reflect the target as it was when the menu was built, not when a slider
		// moves.
		Rect bounds = _getTargetBounds();
		float w = bounds.width(), h = bounds.height(), min = Math.min(w, h);
		// The center sliders start at the center's offset from the left or top edge divided by the
		// width or height. With left 100, width 200 and center x 150, the X slider starts at 0.25.
		return menuBuilder
		.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))
		.add(new PercentOpt(getString(R.string.t_Center_X), R.drawable.ic_swap_horiz_black_24dp, (filter.u_center_cc.getX() - bounds.left) / w, 0, 1, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_center_cc.setX(MH.mix(value, bounds.left, bounds.right));
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_Center_Y), R.drawable.ic_swap_vert_black_24dp, (filter.u_center_cc.getY() - bounds.top) / h, 0, 1, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_center_cc.setY(MH.mix(value, bounds.top, bounds.bottom));
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.u_radius_c.get() / min, 0, 2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				// The radius is measured against the shorter side. For bounds 200 by 100, min is
				// 100, so slider 0.5 stores a radius of 50, and the upper bound of 2 allows up to
				// twice the shorter side.
				filter.u_radius_c.set(value * min);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_Amount), R.drawable.ic_panorama_vertical_black_24dp, 0, 1, filter.u_amount, this))
		;
	}
}
