/*
 * Exposure filter tool: an Info factory that names the tool, supplies its presets and builds
 * instances, plus an options menu exposing the filter's single exposure value. The FilterTool base
 * applies the chosen preset's filter to preview copies of the layers, so this class only supplies
 * presets and the menu.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ExposureFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ExposureTool extends FilterTool<ExposureFilter> {
	public static final long serialVersionUID = -3615154151254800464L;


	/**
	 * Each call builds a new anonymous Info, and the constructor below calls it too, so every tool
	 * holds its own Info; "1" is passed as the filter analytics category.
	 */
	public static FilterTool.Info<ExposureFilter> getNewInfo() {
		return new FilterTool.Info<ExposureFilter>(R.string.t_Exposure, "Exposure", "1") {
			private static final long serialVersionUID = -5379917268393848193L;

			@Override
			@NonNull
			public FilterTool createTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<ExposureFilter> initialPreset) {
				return new ExposureTool(targetLayer, initialPreset);
			}

			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public Filter.PresetBase<ExposureFilter>[] getPresets() {
				// A new array of new presets is built on every call; when a tool is created
				// without a preset, FilterTool starts from the first entry, so Light at 3 is the
				// default.
				return new ExposureFilter.Preset[]{new ExposureFilter.Preset(R.string.t_Light, "Light", 3f),
					new ExposureFilter.Preset(R.string.t_Low, "Low", 1.5f),
					new ExposureFilter.Preset(R.string.t_Bright, "Bright", 2.5f),
					new ExposureFilter.Preset(R.string.Medium, "Medium", 4f),
					new ExposureFilter.Preset(R.string.t_Min, "Min", 2f),
					new ExposureFilter.Preset(R.string.Extreme, "Extreme", 10f),
					new ExposureFilter.Preset(R.string.t_High, "High", 7f)};
			}
		};
	}


	////////////////////////////////////

	private ExposureTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<ExposureFilter> initialPreset) {
		super(ExposureTool.getNewInfo(), targetLayer, initialPreset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		// The option spans 0 to 10, which covers every preset value from 1.5 to 10, and reports
		// its changes to this tool.
		return m
			.add(new PercentOpt(getString(R.string.t_Exposure), R.drawable.ic_brightness_6_black_24dp, 0f, 10f, filter.u_exposure, this));
	}
}
