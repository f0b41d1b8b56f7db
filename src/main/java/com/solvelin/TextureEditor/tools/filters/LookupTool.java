/*
 * Builds the editor tool for the lookup filter. A static factory supplies an Info that names the
 * tool, lists twelve color presets and creates tools. Each tool fills the bottom menu with
 * controls bound to the filter's uniforms. The color count is written straight into the filter
 * before refresh is called. The six color slots and the type spinner instead get the tool itself
 * as their listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LookupFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LookupTool extends FilterTool<LookupFilter>
{
	private static final long serialVersionUID = 4156277217138300716L;
	private int colorsToUse;

	/**
	 * A new Info is built on every call, so the constructor, which calls this too, never shares an
	 * instance with the factory that created the tool.
	 */
	public static Info<LookupFilter> getNewInfo() {
		return new Info<LookupFilter>(R.string.t_Elements, "Lookup", "0") {


			private static final long serialVersionUID = 2156417864562925243L;


			// This is the only path to a LookupTool, since the constructor is private.
			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<LookupFilter> preset) {
				return new LookupTool(layer, preset);
			}


			@NonNull
			@Override
			public Filter.PresetBase<LookupFilter>[] getPresets() {
				// Each preset gives a mode and then two to six colors, from Negative's two up to
				// Mud's six, which matches the 2 to 6 range of the count option; Rainbow uses red
				// at both ends.
				LookupFilter.Type rgb = LookupFilter.Type.RGB;
				LookupFilter.Type hueCW = LookupFilter.Type.HUE_CW;
				return new LookupFilter.Preset[]{
					new LookupFilter.Preset(R.string.Negative, "Negative", hueCW, Color.WHITE, Color.BLACK),
					new LookupFilter.Preset(R.string.t_Water, "Water", rgb, Color.BLACK, 0xff00abff, Color.WHITE),
					new LookupFilter.Preset(R.string.Dark_Gray, "Dark Gray", hueCW, Color.WHITE, 0xff222222),
					new LookupFilter.Preset(R.string.Phoenix, "Phoenix", rgb, 0xffff8800, 0xffffff00, 0xffff0000),
					new LookupFilter.Preset(R.string.Gray, "Gray", hueCW, Color.BLACK, Color.WHITE),
					new LookupFilter.Preset(R.string.Rainbow, "Rainbow", hueCW, Color.RED, Color.RED),
					new LookupFilter.Preset(R.string.Dark, "Dark", hueCW, Color.WHITE, 0xff010000),
					new LookupFilter.Preset(R.string.Rainbow_Cloud, "Rainbow Cloud", hueCW, Color.BLACK, Color.RED, Color.WHITE),
					new LookupFilter.Preset(R.string.Matrix, "Matrix", rgb, 0xff0d651a, 0xff00ff00, 0xffc4ffbe),
					new LookupFilter.Preset(R.string.Earth, "Earth", rgb, Color.WHITE, 0xff966b23, Color.WHITE),
					new LookupFilter.Preset(R.string.Mud, "Mud", rgb, 0xff44546a, 0xffa95858, 0xffeac99e, 0xffdd549e, 0xffd1842a, Color.WHITE),
					new LookupFilter.Preset(R.string.Graffiti_Cloud, "Graffiti Cloud", hueCW, 0xff693000, Color.WHITE, Color.WHITE),
				};
			}
		};
	}


	private LookupTool(Layer layer, Filter.PresetBase<LookupFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {

		MenuBuilder r = m;
		// The count is bounded to 2..6, the same number as the six color slots added below. The
		// listener stores the value before calling refresh, so the refresh sees the new count
		// rather than the old one.
		r = r.add(
			new IntOpt(getString(R.string.t_Colors_to_use), R.drawable.ic_exposure_black_24dp,
				filter.u_noColors.get(), 2, 6,
				new OnChangedIntListener() {


					public void onChanged(int value) {
						filter.u_noColors.set(value);
						refresh();
					}

				})
		);

		// Each color option starts from its uniform's value at the moment the menu is built, not a
		// value cached on the tool.
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 1), R.drawable.ic_no_1_black_24dp, filter.u_color1.get(), this));
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 2), R.drawable.ic_no_2_black_24dp, filter.u_color2.get(), this));
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 3), R.drawable.ic_no_3_black_24dp, filter.u_color3.get(), this));
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 4), R.drawable.ic_no_4_black_24dp, filter.u_color4.get(), this));
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 5), R.drawable.ic_no_5_black_24dp, filter.u_color5.get(), this));
		r = r.add(new ColorOpt(getString(R.string.t_color_n, 6), R.drawable.ic_no_6_black_24dp, filter.u_color6.get(), this));

		// Preselects the Type whose id matches the stored uniform and offers every Type constant
		// as a choice.
		r = r.add(new SpinnerOpt(
			getString(R.string.t_Type), 0,
			filter.u_type,
			this, LookupFilter.Type.getById(filter.u_type.get())
		).addAll(LookupFilter.Type.values()));

		return r;
	}
}
