/*
 * Builds the shear filter tool. A descriptor supplies five presets and creates the tool, and the
 * bottom menu offers two sliders, one for each component of the filter's shear vector. Each
 * slider's listener writes only its own component of filter.u_shear and then calls refresh, so X
 * and Y change independently.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ShearFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ShearTool extends FilterTool<ShearFilter> {
	public static final long serialVersionUID = 237363710119000935L;

	public static FilterTool.Info<ShearFilter> getNewInfo() {
		return new FilterTool.Info<ShearFilter>(R.string.t_Shear, "Shear", "5") {
			private static final long serialVersionUID = -2955592525694992004L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ShearFilter> preset) { return new ShearTool(layer, preset); }

			@NonNull
			@Override
			public Filter.PresetBase<ShearFilter>[] getPresets() {
				// Right and Left set only the first value, to 1 and -1. Bottom and Top set only
				// the second, to 2 and -4. Shrink sets both, to -3 and 4.
				return new ShearFilter.Preset[]{
						new ShearFilter.Preset(R.string.t_Bottom, "Bottom", 0, 2),
						new ShearFilter.Preset(R.string.t_Right, "Right", 1, 0),
						new ShearFilter.Preset(R.string.t_Top, "Top", 0, -4),
						new ShearFilter.Preset(R.string.t_Left, "Left", -1, 0),
						new ShearFilter.Preset(R.string.Shrink, "Shrink", -3, 4)};
			}
		};
	}

	private ShearTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ShearFilter> preset) { super(getNewInfo(), layer, preset); }

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// Both sliders start from the current vector components and span -4 to 4, which covers
		// every preset value; Top's -4 and Shrink's 4 sit at the two ends.
		return mb.add(new PercentOpt(Tool.getString(R.string.t_Shear_X), R.drawable.ic_swap_horiz_black_24dp, filter.u_shear.getX(), -4, 4, new OnChangedFloatListener() {
			@Override
			public void onChanged(float val) {
				// Y is left untouched, so after the Shrink preset the second value stays at 4
				// while X is dragged.
				filter.u_shear.setX(val);
				refresh();
			}
		})).add(new PercentOpt(Tool.getString(R.string.t_Shear_Y), R.drawable.ic_swap_vert_black_24dp, filter.u_shear.getY(), -4, 4, new OnChangedFloatListener() {
			@Override
			public void onChanged(float val) {
				// Mirrors the X listener for the Y component.
				filter.u_shear.setY(val);
				refresh();
			}
		}));
	}
}
