/*
 * Feedback filter tool: an Info with six presets that builds the tool, plus an options menu
 * exposing distance, angle, rotation, zoom, start and end alpha, center and iteration count. Every
 * option writes straight into the filter's fields and reports to this tool as listener. No value
 * conversion happens here, unlike the fade tool's length fractions.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FeedbackFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PercentXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FeedbackTool extends FilterTool<FeedbackFilter> {
	public static final long serialVersionUID = -334370710531838493L;


	public static FilterTool.Info<FeedbackFilter> getNewInfo() {

		// Each call returns a new Info, with "2" as its filter analytics category.
		return new FilterTool.Info<FeedbackFilter>(R.string.t_Feedback, "Feedback", "2") {
			public static final long serialVersionUID = 6254395304451566331L;

			@Override
			@NonNull
			public FilterTool createTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<FeedbackFilter> initialPreset) {
				return new FeedbackTool(targetLayer, initialPreset);
			}

			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public Filter.PresetBase<FeedbackFilter>[] getPresets() {
				// Each preset takes ten values after its name, in the order the
				// FeedbackFilter.Preset constructor defines; Tipsy, the first entry, is the
				// default when no preset is given, and the last value runs from 3 to 10 across the
				// presets.
				return new FeedbackFilter.Preset[]{
					new FeedbackFilter.Preset(R.string.Tipsy, "Tipsy", 0f, 0f, 0f, 0.04f, 1f, 0f, 0.5f, 0.5f, 3),
					new FeedbackFilter.Preset(R.string.Drunk, "Drunk", 0f, 179f, 179f, 0.04f, 1f, 0f, 1f, 1f, 3),
					new FeedbackFilter.Preset(R.string.Fast_Zoom, "Fast Zoom", 0f, 0f, 0f, 0.02f, 1f, 0f, 0.5f, 0.5f, 6),
					new FeedbackFilter.Preset(R.string.Front_Motion, "Front Motion", 0f, 0f, 0f, 0.01f, 1f, 0f, 0.5f, 0.5f, 10),
					new FeedbackFilter.Preset(R.string.Side_Zoom, "Side Zoom", 0f, 10f, 1f, 0.02f, 1f, 0f, 0.5f, 0.5f, 10),
					new FeedbackFilter.Preset(R.string.Side_Motion, "Side Motion", 0.1f, 0f, 0f, 0.01f, 1f, 0f, 0.5f, 0.5f, 10)};
			}
		};
	}


	////////////////////////////////////

	private FeedbackTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<FeedbackFilter> initialPreset) {
		// getNewInfo is called again here, so each tool gets a fresh Info rather than the one
		// whose createTool built it.
		super(FeedbackTool.getNewInfo(), targetLayer, initialPreset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenu) {
		// Distance has no icon and may go negative, from -0.5 to 0.5; angle and rotation are
		// edited in degrees, unlike the fade tool's radians; zoom runs 0 to 0.5, center -1 to 1 on
		// each axis, and iterations 0 to 10.
		return bottomMenu
			.add(new PercentOpt(getString(R.string.t_Distance), null, -0.5f, 0.5f, filter.u_distance_u, this))
			.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_replay_black_24dp, filter.u_angleDeg, DegreesOpt.Unit.DEGREES,
				this))
			.add(new DegreesOpt(getString(R.string.t_Rotation), R.drawable.ic_replay_black_24dp, filter.u_rotationDeg, DegreesOpt.Unit.DEGREES,
				this))
			.add(new PercentOpt(getString(R.string.t_Zoom), R.drawable.ic_size_black_24dp, 0f, 0.5f, filter.u_zoom, this))
			.add(new PercentOpt(getString(R.string.t_Start_alpha), R.drawable.ic_visibility_black_24dp, 0f, 1f, filter.u_startAlpha, this))
			.add(new PercentOpt(getString(R.string.t_End_alpha), R.drawable.ic_visibility_black_24dp, 0f, 1f, filter.u_endAlpha, this))
			.add(new PercentXYOpt(getString(R.string.t_Center), R.drawable.ic_photo_size_select_large_black_24dp, -1f, 1f, -1f, 1f,
				filter.u_center_uu, this))
			.add(new IntOpt(getString(R.string.t_Iterations), R.drawable.ic_blur_black_24dp, 0, 10, filter.u_iterations, this));
	}
}
