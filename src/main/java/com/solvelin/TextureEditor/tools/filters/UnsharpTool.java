/*
 * Declares the unsharp filter tool. getNewInfo returns the Info that builds an UnsharpTool and
 * lists seven presets, and the bottom menu offers two percent sliders for threshold and amount.
 * Both sliders are bound straight to fields of the filter and use the tool itself as change
 * listener, so this file needs no listener code of its own.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.UnsharpFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class UnsharpTool extends FilterTool<UnsharpFilter> {

	public static final long serialVersionUID = -2279468237942245288L;


	public static FilterTool.Info<UnsharpFilter> getNewInfo() {
		return new FilterTool.Info<UnsharpFilter>(R.string.t_Unsharp, "Unsharp", "2") {

			private static final long serialVersionUID = 5234451942468780029L;

			@Override
			@NonNull public FilterTool createTool(@Nullable Layer d, @Nullable Filter.PresetBase<UnsharpFilter> preset) {
				return new UnsharpTool(d, preset);
			}

			@Override
			@NonNull public Filter.PresetBase<UnsharpFilter>[] getPresets() {
				// Each preset holds a string resource, a name and two numbers. The first number
				// never exceeds 0.11764706, which is the threshold slider's upper bound.
				return new UnsharpFilter.Preset[]{
						new UnsharpFilter.Preset(R.string.Detail, "Detail", 0.003921569f, 0.50f),
						new UnsharpFilter.Preset(R.string.Light_Detail, "Light Detail", 0.003921569f, 0.25f),
						new UnsharpFilter.Preset(R.string.More_Detail, "More Detail", 0.003921569f, 0.75f),
						new UnsharpFilter.Preset(R.string.Sharp_Light, "Sharp Light", 0.11764706f, 1.00f),
						new UnsharpFilter.Preset(R.string.Dark_Detail, "Dark Detail", 0.00000000f, 1.00f),
						new UnsharpFilter.Preset(R.string.t_Drawing, "Drawing", 0.00000000f, 10.00f),
						new UnsharpFilter.Preset(R.string.t_Outline, "Outline", 0.00000000f, 2.00f),
				};
			}
		};
	}

	private UnsharpTool(@Nullable Layer d, @Nullable Filter.PresetBase<UnsharpFilter> preset) {
		super(getNewInfo(), d, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// Threshold is limited to 0 through 0.11764706, and that upper bound equals the largest
		// first number among the presets.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Threshold),
						R.drawable.ic_corner_black_24dp,
						0,
						0.11764706f,
						filter.u_threshold,
						this)
		);

		// Amount spans 0.1 to 10, a factor of 100 between the ends, and the slider is switched to
		// geometric mode. The largest preset number, 10, sits exactly at the upper end.
		menuBuilder.add(new PercentOpt(
						Tool.getString(R.string.t_Amount),
						R.drawable.ic_camera_black_24dp,
						0.1f,
						10f,
						filter.u_amount,
						this)
						.setGeometricSeekbar(true)
		);

		return menuBuilder;
	}
}
