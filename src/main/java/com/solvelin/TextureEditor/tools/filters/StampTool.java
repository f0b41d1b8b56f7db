/*
 * Builds the stamp filter tool: a descriptor creates it and offers eight presets, and the bottom
 * menu binds threshold, blur radius, softness and two colors. Threshold, softness and both colors
 * pass the tool itself as listener along with a filter field. Only the radius slider has its own
 * listener, because it drives the filter's gaussian rather than a single field.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.StampFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class StampTool extends FilterTool<StampFilter> {
	public static final long serialVersionUID = 5035596025363093237L;

	public static FilterTool.Info<StampFilter> getNewInfo() {
		return new FilterTool.Info<StampFilter>(R.string.t_Stamp, "Stamp", "1") {
			private static final long serialVersionUID = -8742841620789111664L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<StampFilter> preset) { return new StampTool(layer, preset); }

			@NonNull
			@Override
			public Filter.PresetBase<StampFilter>[] getPresets() {
				// Each preset ends with two int colors. Retro, Light Retro and Cartoon use
				// Color.WHITE and Color.BLACK, and Cartoon's third float is 0.
				return new StampFilter.Preset[]{
						new StampFilter.Preset(R.string.Retro, "Retro", .5f, 0f, .6f, Color.WHITE, Color.BLACK),
						new StampFilter.Preset(R.string.Light_Retro, "Light Retro", .375f, 0f, .8f, Color.WHITE, Color.BLACK),
						new StampFilter.Preset(R.string.Old_Timey, "Old Timey", .5f, .7f, 1f, -1775120, -13552594),
						new StampFilter.Preset(R.string.History, "History", .55f, 2f, .5f, -2105377, -12237499),
						new StampFilter.Preset(R.string.Old_Stamp, "Old Stamp", .5f, 1.5f, .5f, Color.WHITE, -9217712),
						new StampFilter.Preset(R.string.Time_Worn, "Time-Worn", .45f, 4f, .5f, Color.WHITE, -13552594),
						new StampFilter.Preset(R.string.Vintage, "Vintage", .5f, 3f, .5f, Color.WHITE, -5536649),
						new StampFilter.Preset(R.string.Cartoon, "Cartoon", .45f, 2f, .0f, Color.WHITE, Color.BLACK),
				};
			}
		};
	}

	/**
	 * Private, so instances come from createTool; super receives a new Info from getNewInfo.
	 */
	private StampTool(@Nullable Layer layer, @Nullable Filter.PresetBase<StampFilter> preset) { super(getNewInfo(), layer, preset);}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// Threshold and softness both run from 0 to 1, while the radius slider runs from 0 to 10
		// and starts at the gaussian's current X sigma.
		return mb
				.add(new PercentOpt(Tool.getString(R.string.t_Threshold), R.drawable.ic_brightness_4_black_24dp, 0, 1, filter.u_threshold, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.gaussian.getSigmaX_c(), 0, 10, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// Both sigma arguments get the same value, so X and Y stay equal and
						// reading only getSigmaX_c for the start position still matches.
						filter.gaussian.setSigma(val, val);
						// refresh runs after the sigma update so it sees the new value.
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Softness), R.drawable.ic_blur_black_24dp, 0, 1, filter.u_softness, this))
				.add(new ColorOpt(Tool.getString(R.string.t_Light_color), R.drawable.ic_brightness_5_black_24dp, filter.u_lightColor.get(), this))
				.add(new ColorOpt(Tool.getString(R.string.t_Dark_color), R.drawable.ic_brightness_7_black_24dp, filter.u_darkColor.get(), this))
		;
	}

}
