/*
 * Provides a ripple filter as a tool whose controls edit the wave type and the per-axis amplitude
 * and wave length. The descriptor's createTool reaches the private constructor, which pulls a new
 * descriptor from getNewInfo. The filter stores amplitude and wave length in the units of the
 * target bounds. The menu shows them as fractions of the target's smaller side: it divides when a
 * slider is created and multiplies back in each listener before calling refresh.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.RippleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class RippleTool extends FilterTool<RippleFilter>
{
	public static final long serialVersionUID = -540836013419111184L;


	public static Info<RippleFilter> getNewInfo()
	{
		return new Info<RippleFilter>(R.string.t_Ripple, "Ripple", "5")
		{
			private static final long serialVersionUID = -9096084576578343888L;


			@Override
			public @NonNull FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RippleFilter> preset)
			{
				return new RippleTool(layer, preset);
			}

			@SuppressWarnings("unchecked")
			@Override
			public @NonNull Filter.PresetBase<RippleFilter>[] getPresets()
			{
				// Each preset gives a wave type followed by four floats. Melt reuses Wave's
				// numbers with NOISE in place of SINE.
				return new RippleFilter.Preset[]
						{
								new RippleFilter.Preset(R.string.Ondulate, "Ondulate", RippleFilter.WaveType.SINE, 0.1f, 0.03f, 0.0f, 0.03f),
								new RippleFilter.Preset(R.string.Wave, "Wave", RippleFilter.WaveType.SINE, 0.4f, 0.1f, 0.15f, 0.15f),
								new RippleFilter.Preset(R.string.Saw, "Saw", RippleFilter.WaveType.TRIANGLE, 0.3f, 0.35f, 0.0f, 0.03f),
								new RippleFilter.Preset(R.string.Melt, "Melt", RippleFilter.WaveType.NOISE, 0.4f, 0.1f, 0.15f, 0.15f),
								new RippleFilter.Preset(R.string.Tremble, "Tremble", RippleFilter.WaveType.SINE, 0.01f, 0.03f, 0.0f, 0.03f)
						};
			}
		};
	}


	private RippleTool(@Nullable Layer layer, @Nullable Filter.PresetBase<RippleFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	@Override
	public @Nullable MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menu)
	{
		// This value is computed once, when the menu is built, so later listener calls keep using
		// it even if the bounds change. For example, a 512×256 target gives scale 256.
		final float
				scale = Math.min((float) _getTargetBounds().width(), (float) _getTargetBounds().height());
		// The spinner starts on the wave type whose id matches u_waveType and lists every WaveType
		// value.
		return menu
				.add(new SpinnerOpt(Tool.getString(R.string.t_Composition), 0, filter.u_waveType, this,
						RippleFilter.WaveType.getById(filter.u_waveType.get()))
						.addAll(RippleFilter.WaveType.values()))
				.add(new PercentOpt(Tool.getString(R.string.t_X_amplitude), R.drawable.ic_panorama_vertical_black_24dp,
						filter.u_amplitude.getX() / scale, 0.0f, 1.0f, new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float r)
					{
						// The slider's initial value is the stored amplitude divided by scale.
						// With scale 256, an x amplitude of 25.6 shows as 0.1, and moving the
						// slider to 0.5 stores 128.
						filter.u_amplitude.setX(r * scale);
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_X_wave_length), R.drawable.ic_format_line_spacing_black_24dp,
						filter.u_waveLength.getX() / scale, 0.01f, 1.0f, new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float r)
					{
						// Wave length has a 0.01 floor, while amplitude may drop to 0.0. With
						// scale 256, the shortest wave length this slider can set is 2.56.
						filter.u_waveLength.setX(r * scale);
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Y_amplitude), R.drawable.ic_panorama_vertical_black_24dp,
						filter.u_amplitude.getY() / scale, 0.0f, 1.0f, new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float r)
					{
						filter.u_amplitude.setY(r * scale);
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Y_wave_length), R.drawable.ic_format_line_spacing_black_24dp,
						filter.u_waveLength.getY() / scale, 0.01f, 1.0f, new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float r)
					{
						filter.u_waveLength.setY(r * scale);
						refresh();
					}
				}))
				;
	}

}
