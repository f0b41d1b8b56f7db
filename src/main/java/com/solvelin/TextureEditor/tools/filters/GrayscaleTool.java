/*
 * Registers the grayscale filter as an editor tool whose only setting is how colour channels are
 * combined into gray. The descriptor creates the tool and supplies presets, and the constructor
 * hands a fresh descriptor to FilterTool. The bottom menu shows a spinner of the filter's
 * Composition choices, bound to the filter with the tool as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GrayscaleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GrayscaleTool extends FilterTool<GrayscaleFilter> {
	public static final long serialVersionUID = -5694319034117423960L;

	public static FilterTool.Info<GrayscaleFilter> getNewInfo() {

		return new FilterTool.Info<GrayscaleFilter>(R.string.t_Gray, "Grayscale", "0") {

			private static final long serialVersionUID = -1789125680869955825L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GrayscaleFilter> initialPreset) {

				return new GrayscaleTool(layer, initialPreset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<GrayscaleFilter>[] getPresets() {
				// Six presets, each fixing exactly one Composition and nothing else. The one named
				// Average selects Composition.EQUAL, so preset names and enum names do not always
				// match.
				return new GrayscaleFilter.Preset[]{
					new GrayscaleFilter.Preset(R.string.t_From_Red, "From Red", GrayscaleFilter.Composition.FROM_RED),
					new GrayscaleFilter.Preset(R.string.t_From_Green, "From Green", GrayscaleFilter.Composition.FROM_GREEN),
					new GrayscaleFilter.Preset(R.string.t_Intensity, "Intensity", GrayscaleFilter.Composition.INTENSITY),
					new GrayscaleFilter.Preset(R.string.t_Ntsc_Luma, "Ntsc Luma", GrayscaleFilter.Composition.NTSC_LUMA),
					new GrayscaleFilter.Preset(R.string.t_Average, "Average", GrayscaleFilter.Composition.EQUAL),
					new GrayscaleFilter.Preset(R.string.t_From_Blue, "From Blue", GrayscaleFilter.Composition.FROM_BLUE),
				};
			}
		};
	}

	private GrayscaleTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GrayscaleFilter> initialPreset) {
		super(getNewInfo(), layer, initialPreset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {

		// The spinner's initial choice is recovered from the id stored in filter.u_composition
		// through getById. addAll then lists every Composition value, so the menu can reach
		// choices beyond those covered by presets.
		mb = mb.add(new SpinnerOpt(Tool.getString(R.string.t_Composition), R.drawable.ic_invert_colors_black_24dp, filter.u_composition, this, GrayscaleFilter.Composition.getById(filter.u_composition.get())).addAll(GrayscaleFilter.Composition.values()));

		return mb;
	}
}
