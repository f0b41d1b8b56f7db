/*
 * Builds the sharpen filter tool from a descriptor with six presets and a bottom menu holding a
 * single amount slider. The descriptor's createTool calls the private constructor, which hands a
 * freshly created descriptor, the layer and the optional preset to FilterTool.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SharpenFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SharpenTool extends FilterTool<SharpenFilter> {
	public static final long serialVersionUID = 5779575535386440849L;

	public static FilterTool.Info<SharpenFilter> getNewInfo() {
		return new FilterTool.Info<SharpenFilter>(R.string.t_Sharpen, "Sharpen", "2") {
			public static final long serialVersionUID = -3491987641314387659L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SharpenFilter> preset) { return new SharpenTool(layer, preset); }

			@NonNull
			@Override
			public Filter.PresetBase<SharpenFilter>[] getPresets() {
				// Presets are returned in array order, which is not sorted by value: Minimum at
				// .2f follows Light at .8f, and Strong at 2.5f follows Extreme at 4f.
				return new SharpenFilter.Preset[]{
						new SharpenFilter.Preset(R.string.Weak, "Weak", .4f),
						new SharpenFilter.Preset(R.string.t_Light, "Light", .8f),
						new SharpenFilter.Preset(R.string.t_Minimum, "Minimum", .2f),
						new SharpenFilter.Preset(R.string.Medium, "Medium", 1.5f),
						new SharpenFilter.Preset(R.string.Extreme, "Extreme", 4f),
						new SharpenFilter.Preset(R.string.Strong, "Strong", 2.5f)};
			}
		};
	}

	/**
	 * Private, so instances come from createTool; super receives a new Info from getNewInfo.
	 */
	private SharpenTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SharpenFilter> preset) { super(getNewInfo(), layer, preset); }

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// The range 0.01 to 20 spans a ratio of 2000 and the geometric seekbar is enabled for it;
		// the option writes into filter.u_amount with the tool as listener, and all six preset
		// values fall inside this range.
		return mb.add(new PercentOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_camera_black_24dp,
				0.01f, 20f, this.filter.u_amount, this).setGeometricSeekbar(true)
		);
	}
}
