/*
 * Builds the editor tool for the marble filter. Its Info offers six presets and creates the tool.
 * The bottom menu holds a two-axis scale option plus amount and turbulence percentages, all bound
 * to filter uniforms with the tool as listener. The scale limits depend on the size of the target
 * bounds at the moment the menu is built.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MarbleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MarbleTool extends FilterTool<MarbleFilter>
{
	public static final long serialVersionUID = 3806791948674976084L;

	public static Info<MarbleFilter> getNewInfo() {
		return new Info<MarbleFilter>(R.string.t_Marble, "Marble", "4") {
			private static final long serialVersionUID = 4389084897692773877L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MarbleFilter> preset) {
				return new MarbleTool(layer, preset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<MarbleFilter>[] getPresets() {
				// Each preset gives four numbers after its name; Rippled is the only one whose
				// last number is not 1.
				return new MarbleFilter.Preset[]{
					new MarbleFilter.Preset(R.string.Larger, "Larger",
						.03f, .03f, 1, 1),
					new MarbleFilter.Preset(R.string.Ruffled, "Ruffled",
						.01f, .01f, 1, 1),
					new MarbleFilter.Preset(R.string.Huge, "Huge",
						.05f, .03f, 1, 1),
					new MarbleFilter.Preset(R.string.Rippled, "Rippled",
						.05f, .05f, 1, 10),
					new MarbleFilter.Preset(R.string.Medium, "Medium",
						.018f, .03f, 1, 1),
					new MarbleFilter.Preset(R.string.Small, "Small",
						.005f, .03f, 1, 1),};
			}
		};
	}


	private MarbleTool(Layer layer, Filter.PresetBase<MarbleFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		MenuBuilder r = m;

		// The target bounds are read each time the menu is built, so the scale range follows the
		// current target. A 512 by 256 target gives upper limits of 51.2 horizontally and 25.6
		// vertically, a tenth of each side.
		Rect b = _getTargetBounds();
		float w = b.width(), h = b.height();

		r = r.add(new PixelsXYOpt(getString(R.string.t_Scale), R.drawable.ic_photo_size_select_large_black_24dp,
			null, 0, w * .1f,
			null, 0, h * .1f,
			filter.u_scale_c, this));

		// Amount and turbulence share the same 0 to 10 range.
		r = r.add(new PercentOpt(getString(R.string.t_Amount), R.drawable.ic_exposure_black_24dp, 0, 10, filter.u_amount, this));
		r = r.add(new PercentOpt(getString(R.string.t_Turbulence), R.drawable.ic_leak_add_black_24dp, 0, 10, filter.u_turbulence, this));
		return r;
	}

}
