/*
 * Builds the perspective filter tool: a static factory returns an Info object that lists seven
 * corner presets and creates tools. Each tool fills the bottom menu with eight sliders, one for
 * each x or y of the filter's four corners u_TL, u_TR, u_BL and u_BR. Each slider starts from the
 * filter's current coordinate. On change it writes that one coordinate back and calls refresh(),
 * so edits reach the filter one value at a time.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PerspectiveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class PerspectiveTool extends FilterTool<PerspectiveFilter> {

	public static final long serialVersionUID = 2973112321669000600L;

	/**
	 * Returns a new anonymous Info on every call. The private constructor also calls this, so each
	 * tool gets its own Info object rather than a shared one.
	 */
	public static Info<PerspectiveFilter> getNewInfo() {
		return new Info<PerspectiveFilter>(R.string.t_Perspective, "Perspective", "5") {

			private static final long serialVersionUID = -2653767255317744971L;

			@Override
			@NonNull
			public FilterTool<PerspectiveFilter> createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PerspectiveFilter> preset) {
				return new PerspectiveTool(layer, preset);
			}

			@Override
			@NonNull
			public Filter.PresetBase<PerspectiveFilter>[] getPresets() {

				// Java cannot create an array of a parameterized type, so a raw Preset array is
				// built and cast. Each preset passes eight fractions after its name. Most are 0 or
				// 1, and only a few are pulled inward, such as the 0.2 and 0.8 in Incline Left.
				return (PerspectiveFilter.Preset<PerspectiveFilter>[]) new PerspectiveFilter.Preset[] {
				new PerspectiveFilter.Preset<>(R.string.Incline_Left, "Incline Left", 0, 0.2f, 1, 0, 1, 1, 0, 0.8f),
				new PerspectiveFilter.Preset<>(R.string.Incline_Right, "Incline Right", 0, 0, 1, 0.2f, 1, 0.8f, 0, 1),
				new PerspectiveFilter.Preset<>(R.string.Incline_Top_Right, "Incline Top Right", 0, 0, 0.8f, 0.2f, 1, 1, 0, 1),
				new PerspectiveFilter.Preset<>(R.string.Incline_Top, "Incline Top", 0.2f, 0, 0.8f, 0, 1, 1, 0, 1),
				new PerspectiveFilter.Preset<>(R.string.Incline_Bottom, "Incline Bottom", 0, 0, 1, 0, 0.8f, 1, 0.2f, 1),
				new PerspectiveFilter.Preset<>(R.string.Postcard, "Postcard", 0.3f, 0.2f, 1, 0, 0.8f, 1, 0, 0.8f),
				new PerspectiveFilter.Preset<>(R.string.Wall, "Wall", 0, 0, 1, 0.6f, 1, 0.8f, 0, 1)
				};

			}
		};
	}

	/**
	 * Private, so tools are made only through the Info's createTool, which passes the layer and
	 * preset straight through; either may be null.
	 */
	private PerspectiveTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PerspectiveFilter> presetBase) {
		super(getNewInfo(), layer, presetBase);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {

		// Slider bounds differ by coordinate: TL x, TL y and TR y run from -1 to 1, while TR x and
		// each BL and BR value run from 0 to 2.
		return menuBuilder
		.add(new PercentOpt(getString(R.string.t_TL_x), R.drawable.ic_area_nw_black_24dp, filter.u_TL.getX(), -1, 1, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				// The coordinate is set before refresh() so that the refresh sees the new value.
				// Swapping the two would redraw with the previous value.
				filter.u_TL.setX(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_TL_y), R.drawable.ic_area_nw_black_24dp, filter.u_TL.getY(), -1, 1, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_TL.setY(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_TR_x), R.drawable.ic_area_ne_black_24dp, filter.u_TR.getX(), 0,
		2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_TR.setX(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_TR_y), R.drawable.ic_area_ne_black_24dp, filter.u_TR.getY(), -1,
		1, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_TR.setY(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_BL_x), R.drawable.ic_area_sw_black_24dp, filter.u_BL.getX(), 0, 2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_BL.setX(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_BL_y), R.drawable.ic_area_sw_black_24dp, filter.u_BL.getY(), 0, 2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_BL.setY(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_BR_x), R.drawable.ic_area_se_black_24dp, filter.u_BR.getX(), 0, 2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_BR.setX(value);
				refresh();
			}
		}))
		.add(new PercentOpt(getString(R.string.t_BR_y), R.drawable.ic_area_se_black_24dp, filter.u_BR.getY(), 0, 2, new OnChangedFloatListener() {

			@Override
			public void onChanged(float value) {
				filter.u_BR.setY(value);
				refresh();
			}
		}))
		;
	}
}
