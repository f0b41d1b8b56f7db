/*
 * Builds the drop-shadow filter tool. getNewInfo returns a descriptor whose createTool reaches the
 * private constructor and whose getPresets supplies three starting settings. Once the tool exists,
 * onCreateBottomMenu binds seven menu options to fields of its filter. The three float sliders
 * write through their own listeners and then call refresh, while the opacity, color and check
 * options pass the tool itself as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ShadowFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ShadowTool extends FilterTool<ShadowFilter> {
	/**
	 * Fixes the serialized form version; changing it makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	public static final long serialVersionUID = -8558440405272418070L;

	/**
	 * Each call builds a new anonymous Info, so no descriptor object is shared between callers.
	 */
	public static FilterTool.Info<ShadowFilter> getNewInfo() {
		return new FilterTool.Info<ShadowFilter>(R.string.t_Shadow, "Shadow", "1") {
			private static final long serialVersionUID = 8172021391203723453L;

			// Both layer and preset may be null and are handed unchanged to the constructor.
			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ShadowFilter> preset) { return new ShadowTool(layer, preset); }

			// Returns true for this tool only; the Sharpen, Shear, Sparkle, Sphere and Stamp
			// descriptors don't override isAdvanced.
			@Override
			public boolean isAdvanced() { return true; }

			@NonNull
			@Override
			public Filter.PresetBase<ShadowFilter>[] getPresets() {
				// A new array is built on every call, so a caller that edits it doesn't change
				// later results; all three presets share Color.BLACK and the trailing false, true,
				// and differ only in their leading floats.
				return new ShadowFilter.Preset[]{
						new ShadowFilter.Preset(R.string.t_Light, "Light", 5f, 5f, 5f, .8f, Color.BLACK, false, true),
						new ShadowFilter.Preset(R.string.t_Minimum, "Minimum", 10f, 0f, 0f, .5f, Color.BLACK, false, true),
						new ShadowFilter.Preset(R.string.Strong, "Strong", 0f, 50f, 50f, 1f, Color.BLACK, false, true)};
			}
		};
	}

	/**
	 * Private, so instances come from createTool; the Info passed to super is a fresh one from
	 * getNewInfo, not the descriptor whose createTool ran.
	 */
	private ShadowTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ShadowFilter> preset) { super(ShadowTool.getNewInfo(), layer, preset); }

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		return mb
				.add(new PixelsOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.gaussian.getSigmaX_c(), 0, 10, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// The slider starts from getSigmaX_c but setSigma gets the single value,
						// so the X sigma read back next time is the one set here.
						filter.gaussian.setSigma(val);
						// refresh is called after the field is written, so it works with the new
						// sigma.
						refresh();
					}
				}))
				.add(new PixelsOpt(Tool.getString(R.string.t_X_offset), R.drawable.ic_swap_horiz_black_24dp, filter.u_offset_c.getX(), -200, 200, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// Only the X component of u_offset_c changes; the -200 to 200 range allows
						// offsets on either side, e.g. -30 puts the offset 30 units toward
						// negative X.
						filter.u_offset_c.setX(val);
						refresh();
					}
				}))
				.add(new PixelsOpt(Tool.getString(R.string.t_Y_offset), R.drawable.ic_swap_vert_black_24dp, filter.u_offset_c.getY(), -200, 200, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// Same as the X listener, for the Y component and the same range.
						filter.u_offset_c.setY(val);
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Opacity), R.drawable.ic_visibility_black_24dp, 0, 1, filter.u_opacity, this))
				.add(new ColorOpt(Tool.getString(R.string.t_Shadow_color), R.drawable.ic_format_color_fill_black_24dp, filter.u_shadowColor.get(), this))
				.add(new CheckOpt(Tool.getString(R.string.t_Shadow_only), R.drawable.ic_corner_black_24dp, filter.u_shadowOnly, this))
				.add(new CheckOpt(Tool.getString(R.string.t_Add_margins), R.drawable.ic_autocrop_black_24dp, filter.u_addMargins, this));
	}
}
