/*
 * Defines the page-curl tool around CurlFilter. An anonymous Info builds the tool and offers six
 * presets, four for the corners and two pinches. The bottom menu exposes a transition slider and
 * an angle dial bound directly to filter uniforms, with the tool as their listener. The radius
 * slider works differently: it shows a fraction of the target's shorter side and converts back to
 * pixels itself, then calls refresh.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CurlFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class CurlTool extends FilterTool<CurlFilter> {

	public static final long serialVersionUID = -5214683270967275699L;

	public static Info<CurlFilter> getNewInfo() {
		return new Info<CurlFilter>(R.string.t_Curl, "Curl", "5") {
			private static final long serialVersionUID = 3766113128494585375L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<CurlFilter> preset) {
				return new CurlTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull
			Filter.PresetBase<CurlFilter>[] getPresets() {
				// The four corner presets step the second value by 90: 336, 246, 156, 66. The
				// pinch presets use a wider first value and a smaller third one. Each right preset
				// mirrors its left one: their angles add up to 222, modulo 360 (336 + 246, 66 +
				// 156, 190 + 32).
				return new CurlFilter.Preset[]{
						new CurlFilter.Preset(R.string.Bottom_Left, "Bottom Left", 0.2f, 336, 0.2f),
						new CurlFilter.Preset(R.string.Bottom_Right, "Bottom Right", 0.2f, 246, 0.2f),
						new CurlFilter.Preset(R.string.Top_Right,    "Top Right",    0.2f, 156, 0.2f),
						new CurlFilter.Preset(R.string.Top_Left,     "Top Left",     0.2f, 66, 0.2f),
						new CurlFilter.Preset(R.string.Pinch_Left,  "Pinch Left", 0.5f, 190, 0.1f),
						new CurlFilter.Preset(R.string.Pinch_Right, "Pinch Right", 0.5f, 32, 0.1f),
				};
			}
		};
	}

	/**
	 * The constructor is private, so tools come only from Info.createTool.
	 */
	private CurlTool(@Nullable Layer layer, @Nullable Filter.PresetBase<CurlFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// s is the shorter side of the target bounds, fixed when the menu is built. For example,
		// an 800 by 600 target gives s = 600. With an empty target (s of 0), the float division
		// below yields infinity or NaN.
		final float s = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
		// The radius slider shows u_radius_c divided by s. A radius of 300 on a 600 side appears
		// as 0.5, and the 0-to-5 range allows up to five times the shorter side.
		bottomMenuBuilder
				.add(new PercentOpt(getString(R.string.t_Transition), R.drawable.ic_swap_horiz_black_24dp, 0, 1, filter.u_transition, this))

				.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this))

				.add(new PercentOpt(getString(R.string.t_Radius), R.drawable.ic_brightness_5_black_24dp, filter.u_radius_c.get() / s, 0, 5,
						new OnChangedFloatListener() {
							@Override
							public void onChanged(float value) {
								// Converts the fraction back to pixels using the s captured above.
								// With s = 600, a slider value of 2 stores 1200. Refresh is called
								// only after the uniform has been set.
								filter.u_radius_c.set(s * value);
								refresh();
							}
						}));
		return bottomMenuBuilder;
	}

}
