/*
 * Defines the color-erase tool around ChromeKeyFilter. An anonymous Info names the tool, builds
 * instances and supplies four presets. The tool's bottom menu binds three 0-to-1 sliders to the
 * filter's hue, saturation and brightness tolerances, passing the tool itself as their listener. A
 * color option receives the current key color as its starting value.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ChromeKeyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ChromeKeyTool extends FilterTool<ChromeKeyFilter> {

	public static final long serialVersionUID = -6527782232456846105L;

	/**
	 * Builds a new anonymous Info on every call. The constructor calls this method as well, so
	 * each tool gets its own Info object rather than a shared one.
	 */
	public static Info<ChromeKeyFilter> getNewInfo() {
		return new Info<ChromeKeyFilter>(R.string.t_Erase_color, "ChromaKey", "6") {
			private static final long serialVersionUID = -6528807608446107055L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ChromeKeyFilter> preset) {
				// The tool constructor is private, so this factory method is the only way shown to
				// create the tool.
				return new ChromeKeyTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull
			Filter.PresetBase<ChromeKeyFilter>[] getPresets() {

				// Subclass Preset objects fill an array typed as the base preset type, which is
				// why the unchecked warning is suppressed. Three presets set all three values to
				// 0.5 and differ only in color. Crop Faces raises the first two values to 1 and
				// keys on a dark red instead.
				return new ChromeKeyFilter.Preset[]{
						new ChromeKeyFilter.Preset(R.string.Chrome_Key_White, "Chrome Key White", 0.5f, 0.5f, 0.5f, Color.WHITE),
						new ChromeKeyFilter.Preset(R.string.Crop_Faces, "Crop Faces", 1f, 1f, 0.5f, 0xff490d0d),
						new ChromeKeyFilter.Preset(R.string.Chrome_Key_Blue, "Chrome Key Blue", 0.5f, 0.5f, 0.5f, Color.BLUE),
						new ChromeKeyFilter.Preset(R.string.Chrome_Key_Green, "Chrome Key Green", 0.5f, 0.5f, 0.5f, Color.GREEN)
				};
			}

			// Of the tools in these files, only this Info overrides isAdvanced to report true.
			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	private ChromeKeyTool(@Nullable Layer layer, @Nullable Filter.PresetBase<ChromeKeyFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// Every option gets the tool as its listener, so edits reach the filter through the base
		// class. The color option is given a snapshot from u_backColor.get(), not the uniform
		// itself.
		bottomMenuBuilder

				.add(new PercentOpt(getString(R.string.t_Hue), R.drawable.ic_brush_black_24dp, 0, 1, filter.u_hTolerance, this))

				.add(new PercentOpt(getString(R.string.t_Saturation), R.drawable.ic_palette_black_24dp, 0, 1, filter.u_sTolerance,
						this))

				.add(new PercentOpt(getString(R.string.t_Brightness), R.drawable.ic_brightness_5_black_24dp, 0, 1,
						filter.u_vTolerance, this))

				.add(new ColorOpt(getString(R.string.t_Color), R.drawable.ic_format_color_fill_black_24dp, filter.u_backColor.get(),
						this));

		return bottomMenuBuilder;
	}

}
