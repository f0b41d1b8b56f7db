/*
 * Builds the editor tool for the map-colors filter, which its Info reports as advanced, with a
 * single preset. The bottom menu holds two color options, old and new, each seeded from the
 * filter's current uniform with the tool passed as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MapColorsFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MapColorsTool extends FilterTool<MapColorsFilter>
{
	public static final long serialVersionUID = -3283137603582461383L;

	/**
	 * Each call yields a fresh Info; the private constructor also calls it, so a tool never shares
	 * its Info with the factory that made it.
	 */
	public static Info<MapColorsFilter> getNewInfo() {
		return new Info<MapColorsFilter>(R.string.t_Map_Colors, "MapColors", "7") {

			private static final long serialVersionUID = 4366952066335619734L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<MapColorsFilter> preset) {
				return new MapColorsTool(layer, preset);
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}


			@NonNull
			@Override
			public Filter.PresetBase<MapColorsFilter>[] getPresets() {
				// The single preset pairs black as its first color and green as its second.
				return new MapColorsFilter.Preset[]{
					new MapColorsFilter.Preset(R.string.t_Map_Colors, "Map colors",
						Color.BLACK, Color.GREEN),

				};
			}
		};
	}


	private MapColorsTool(Layer layer, Filter.PresetBase<MapColorsFilter> preset) {
		super(getNewInfo(), layer, preset);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder m) {
		MenuBuilder r = m;

		// Both options use the same icon and differ only in label, with the old color listed
		// first.
		r = r.add(
			new ColorOpt(getString(R.string.t_Old_color),
				R.drawable.ic_format_color_fill_black_24dp,
				filter.u_oldColor.get(), this));

		r = r.add(
			new ColorOpt(getString(R.string.t_New_color),
				R.drawable.ic_format_color_fill_black_24dp,
				filter.u_newColor.get(), this));
		return r;
	}

}
