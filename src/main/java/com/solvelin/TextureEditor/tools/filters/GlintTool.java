/*
 * Registers the glint filter as an editor tool and builds its option menu. getNewInfo returns a
 * descriptor with two jobs: createTool builds the tool through the private constructor, and
 * getPresets lists ready-made parameter sets. The constructor passes a fresh descriptor, the layer
 * and an optional starting preset to FilterTool. onCreateBottomMenu adds one option per filter
 * setting. Most options are bound directly to a filter field and use the tool itself as change
 * listener, while the blur option pushes its value into the filter's gaussian stage by hand.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GlintFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GlintTool extends FilterTool<GlintFilter> {
	public static final long serialVersionUID = -6053794898158788666L;

	/**
	 * Each call builds a new anonymous Info, so the descriptor is not shared: every constructed
	 * tool gets its own instance from the constructor below.
	 */
	public static FilterTool.Info<GlintFilter> getNewInfo() {

		return new FilterTool.Info<GlintFilter>(R.string.t_Glint, "Glint", "1") {

			private static final long serialVersionUID = -8663415587237749719L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GlintFilter> initialPreset) {

				return new GlintTool(layer, initialPreset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<GlintFilter>[] getPresets() {
				// A new array is built on every call. Each preset holds a label resource, a
				// display name, four floats and a boolean, passed to GlintFilter.Preset in its
				// constructor order. None of the presets sets the boolean to true.
				return new GlintFilter.Preset[]{
					new GlintFilter.Preset(R.string.Skit, "Skit", 0.5f, 0.08f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Cartoony, "Cartoony", 0.3f, 0.1f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Light_Skit, "Light Skit", 0.5f, 0.04f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Sketch, "Sketch", 0.15f, 0.15f, 1f, 2f, false),
					new GlintFilter.Preset(R.string.Vintage, "Vintage", 0.01f, 0.1f, 2f, 0f, false),
					new GlintFilter.Preset(R.string.Bloom, "Bloom", 0.4f, 0.1f, 5f, 10f, false),
					new GlintFilter.Preset(R.string.t_Light, "Light", 0.6f, 0.1f, 10f, 0f, false),
					new GlintFilter.Preset(R.string.Brighten, "Brighten", 0.25f, 0.05f, 5f, 1f, false),
				};
			}
		};
	}

	private GlintTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GlintFilter> initialPreset) {
		super(getNewInfo(), layer, initialPreset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {

		// Passing this as the listener lets the tool react to the value the option writes into
		// filter.u_threshold; the amount option below works the same way.
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Threshold), R.drawable.ic_brightness_4_black_24dp, 0.01f, 1, filter.u_threshold, this));
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_size_black_24dp, 0.01f, 1, filter.u_amount, this));
		mb = mb.add(new PixelsOpt(Tool.getString(R.string.t_Length), R.drawable.ic_wb_sunny_black_24dp, 0.01f, 10, 8192, filter.u_length_c, this));
		// Blur has no filter field to bind to. Its starting value is read from the gaussian's
		// sigma, and its listener writes the new size with setSigma and then calls refresh()
		// itself, because nothing else would redraw after the change.
		mb = mb.add(new PixelsOpt(Tool.getString(R.string.t_Blur), R.drawable.ic_blur_black_24dp, filter.gaussian.getSigmaX_c(), 0.1f, 10, 8192, new OnChangedFloatListener() {
			@Override
			public void onChanged(float blurSize) {
				filter.gaussian.setSigma(blurSize);
				refresh();
			}
		}));
		mb = mb.add(new CheckOpt(Tool.getString(R.string.t_Glint_only), R.drawable.ic_invert_colors_black_24dp, filter.u_glintOnly, this));

		return mb;
	}
}
