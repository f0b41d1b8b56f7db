/*
 * Fade filter tool, marked as advanced, with five presets and an options menu for angle, side
 * count, fade start, fade width and inversion. The filter stores start and width as absolute
 * lengths, but the menu edits them as fractions of the target's shorter side. It converts in both
 * directions using a size computed when the menu is built.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FadeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FadeTool extends FilterTool<FadeFilter> {
	public static final long serialVersionUID = 946829395261343499L;


	public static FilterTool.Info<FadeFilter> getNewInfo() {

		return new FilterTool.Info<FadeFilter>(R.string.t_Fade, "Fade", "6") {
			private static final long serialVersionUID = -6600938699296322306L;

			// Overrides the base Info, which returns false, to mark this filter as advanced.
			@Override
			public boolean isAdvanced() {
				return true;
			}

			@Override
			@NonNull
			public FilterTool createTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<FadeFilter> initialPreset) {
				return new FadeTool(targetLayer, initialPreset);
			}

			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public Filter.PresetBase<FadeFilter>[] getPresets() {
				// The first entry, Fade Right, is used when the tool is created without a preset;
				// every preset uses 1 or 2 sides, within the 1 to 2 range of the Sides option.
				return new FadeFilter.Preset[]{new FadeFilter.Preset(R.string.Fade_Right, "Fade Right", 0f, 1, 0.5f, 1f, true),
					new FadeFilter.Preset(R.string.Fade_Left, "Fade Left", 0f, 1, 0f, 1f, false),
					new FadeFilter.Preset(R.string.Cut_Corner, "Cut Corner", 45f, 1, 1f, 0.5f, true),
					new FadeFilter.Preset(R.string.Fade_Corner, "Fade Corner", 0f, 2, 0.5f, 1f, true),
					new FadeFilter.Preset(R.string.Leave_Corner, "Leave Corner", 45f, 1, 1f, 0.5f, false)};
			}
		};
	}


	////////////////////////////////////

	private FadeTool(@Nullable Layer targetLayer, @Nullable Filter.PresetBase<FadeFilter> initialPreset) {
		super(FadeTool.getNewInfo(), targetLayer, initialPreset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenu) {
		// The shorter side of the target layer's bounds, or of the canvas when no layer is
		// targeted; for example, bounds of 200 by 100 give 100. It is captured once, so the
		// listeners below keep using this value until the menu is built again.
		float size = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
		return bottomMenu
			.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS,
				this))
			.add(new IntOpt(getString(R.string.t_Sides), R.drawable.ic_code_black_24dp, 1, 2, filter.u_sides, this))
			.add(
				new PercentOpt(getString(R.string.t_Fade_start), R.drawable.ic_keyboard_arrow_left_black_24dp, filter.u_fadeStart_c.get() / size,
					0f, 1f, new OnChangedFloatListener() {
					@Override
					public void onChanged(float floatValue) {
						filter.u_fadeStart_c.set(floatValue * size);
						refresh();
					}
				}))
			.add(new PercentOpt(getString(R.string.t_Fade_width), R.drawable.ic_keyboard_arrow_right_black_24dp, filter.u_fadeWidth_c.get() / size,
				0f, 1f, new OnChangedFloatListener() {
				@Override
				public void onChanged(float floatValue) {
					// Same conversion for the fade width, and each change refreshes the tool so
					// the preview follows the new value.
					filter.u_fadeWidth_c.set(floatValue * size);
					refresh();
				}
			}))
			.add(new CheckOpt(getString(R.string.t_Invert), R.drawable.ic_flip_black_24dp, filter.u_invert, this));
	}
}
