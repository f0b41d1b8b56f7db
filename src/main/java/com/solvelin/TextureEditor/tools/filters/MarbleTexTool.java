/*
 * Builds the editor tool for the marble texture filter. Its Info lists five presets of five
 * numbers each and creates the tool. The tool's bottom menu binds five controls to filter
 * uniforms, with the tool passed as listener. Unlike the color-based tools, these options receive
 * the uniform objects themselves rather than a value read from them.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MarbleTexFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MarbleTexTool extends FilterTool<MarbleTexFilter>
{
	public static final long serialVersionUID = 2563589854488442101L;

	public static Info<MarbleTexFilter> getNewInfo() {
		return new Info<MarbleTexFilter>(R.string.t_Marble_Texture, "MarbleTex", "4") {

			private static final long serialVersionUID = -1970680237127814933L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MarbleTexFilter> preset) {
				return new MarbleTexTool(layer, preset);
			}


			@NonNull
			@Override
			public Filter.PresetBase<MarbleTexFilter>[] getPresets() {
				// Every preset passes five numbers after its name; Turbulent, Wall and Mozaic
				// differ only in the first of them.
				return new MarbleTexFilter.Preset[]{
					new MarbleTexFilter.Preset(R.string.Turbulent, "Turbulent", 80, 1, 0, 5, .3f),
					new MarbleTexFilter.Preset(R.string.Bumpy, "Bumpy", 32, 1, 0, 1, .5f),
					new MarbleTexFilter.Preset(R.string.Wall, "Wall", 128, 1, 0, 5, .3f),
					new MarbleTexFilter.Preset(R.string.Large_Turbulent, "Large Turbulent", 128, 1, 90, 5, 1),
					new MarbleTexFilter.Preset(R.string.Mozaic, "Mozaic", 25, 1, 0, 5, .3f)};
			}
		};
	}


	private MarbleTexTool(Layer layer, Filter.PresetBase<MarbleTexFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		MenuBuilder r = m;
		// Scale runs from 0.1 to 128. Stretch runs from 0.1 to 10 and is the only option here that
		// turns on the geometric seekbar.
		r = r.add(new PercentOpt(getString(R.string.t_Scale), R.drawable.ic_size_black_24dp, 0.1f, 128, filter.u_scale, this));
		r = r.add(new PercentOpt(getString(R.string.t_Stretch), R.drawable.ic_format_line_spacing_black_24dp, 0.1f, 10, filter.u_stretch, this).setGeometricSeekbar(true));
		// Unit.RADIANS tells the option that the angle uniform is held in radians.
		r = r.add(new DegreesOpt(getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this));
		// Turbulence runs from 0 to 5 and its factor from 0 to 1; both start at zero, unlike scale
		// and stretch, whose lower bound is 0.1.
		r = r.add(new PercentOpt(getString(R.string.t_Turbulence), R.drawable.ic_leak_add_black_24dp, 0, 5, filter.u_turbulence, this));
		r = r.add(new PercentOpt(getString(R.string.t_Turbulence_factor), R.drawable.ic_looks_black_24dp, 0, 1, filter.u_turbulenceFactor, this));
		return r;
	}

}
