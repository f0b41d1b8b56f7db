/*
 * Defines the brightness, contrast and saturation correction tool around CorrectFilter. An
 * anonymous Info builds the tool and lists fifteen presets. Unlike the other tools here, each
 * slider carries its own listener. That listener writes the new value into its uniform and then
 * calls requestRender, so the preview updates on every change.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CorrectFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class CorrectTool extends FilterTool<CorrectFilter> {

	/**
	 * This tool keeps its serialVersionUID private, while the other tools in these files make it
	 * public.
	 */
	private static final long serialVersionUID = 2748296060889656692L;

	public static Info<CorrectFilter> getNewInfo() {
		return new Info<CorrectFilter>(R.string.t_Correct, "Correct", "0") {
			private static final long serialVersionUID = 2111719783970393553L;

			@Override
			public @NonNull
			FilterTool createTool(@Nullable Layer layer,@Nullable Filter.PresetBase<CorrectFilter> preset) {
				return new CorrectTool(layer, preset);
			}

			// The return type narrows to CorrectFilter.Preset[]. This is allowed by the override
			// and needs no unchecked suppression, unlike the other tools' getPresets.
			@Override
			public @NonNull
			CorrectFilter.Preset[] getPresets() {
				// Every preset except Vivid leaves two of its three values at 1 and changes only
				// one. Vivid sets all three to 1.25.
				return new CorrectFilter.Preset[]{
						new CorrectFilter.Preset(R.string.Colorful, "Colorful", 1, 1, 1.75f),
						new CorrectFilter.Preset(R.string.Extreme_Colors, "Extreme Colors", 1f, 1f, 3f),
						new CorrectFilter.Preset(R.string.Blush, "Blush", 1, 1, 1.25f),
						new CorrectFilter.Preset(R.string.Bright, "Bright", 1.125f, 1, 1),
						new CorrectFilter.Preset(R.string.More_Blush, "More Blush", 1, 1, 1.5f),
						new CorrectFilter.Preset(R.string.Brighter, "Brighter", 1.25f, 1, 1),
						new CorrectFilter.Preset(R.string.Contrasted, "Contrasted", 1, 1.5f, 1),
						new CorrectFilter.Preset(R.string.More_Contrast, "More Contrast", 1, 1.25f, 1),
						new CorrectFilter.Preset(R.string.Less_Contrast, "Less Contrast", 1, 0.75f, 1),
						new CorrectFilter.Preset(R.string.Vivid, "Vivid", 1.25f, 1.25f, 1.25f),
						new CorrectFilter.Preset(R.string.Pale, "Pale", 1, 1, 0.75f),
						new CorrectFilter.Preset(R.string.Very_Pale, "Very Pale", 1, 1, 0.5f),
						new CorrectFilter.Preset(R.string.Deep_Contrast, "Deep Contrast", 1, 1.75f, 1),
						new CorrectFilter.Preset(R.string.Very_Bright, "Very Bright", 1.5f, 1, 1),
						new CorrectFilter.Preset(R.string.Very_Colorful, "Very Colorful", 1f, 1f, 2f),
				};
			}
		};
	}

	/**
	 * This constructor is public, so CorrectTool can also be built directly, not only through
	 * Info.createTool.
	 */
	public CorrectTool(@Nullable Layer layer, @Nullable Filter.PresetBase<CorrectFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
		// This PercentOpt overload takes the current value first, then the 0-to-2 range. A value
		// of 1 sits at the slider's midpoint.
		bottomMenuBuilder

				.add(new PercentOpt(getString(R.string.t_Brightness), R.drawable.ic_wb_sunny_black_24dp, filter.u_brightness.get(), 0, 2,
						new OnChangedFloatListener() {@Override public void onChanged(float value) {
							// The uniform is updated before requestRender, so the render sees the
							// new value. Without the requestRender call, the change would stay
							// invisible until something else redraws.
							filter.u_brightness.set(value);
							requestRender();
						}}))

				.add(new PercentOpt(getString(R.string.t_Contrast), R.drawable.ic_brightness_6_black_24dp, filter.u_contrast.get(), 0, 2,
						new OnChangedFloatListener() {@Override public void onChanged(float value) {
							filter.u_contrast.set(value);
							requestRender();
						}}))

				.add(new PercentOpt(getString(R.string.t_Saturation), R.drawable.ic_palette_black_24dp, filter.u_saturation.get(), 0, 2,
						new OnChangedFloatListener() {@Override public void onChanged(float value) {
							filter.u_saturation.set(value);
							requestRender();
						}}))

		;
		return bottomMenuBuilder;
	}

}
