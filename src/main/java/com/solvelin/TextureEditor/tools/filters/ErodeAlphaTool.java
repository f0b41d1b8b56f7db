/*
 * Creates an ErodeAlphaFilter tool, marked advanced, with three presets and radius, threshold and
 * softness controls. The descriptor's createTool calls the private constructor, which gives
 * FilterTool a fresh descriptor, the source layer and the preset. The radius control is not bound
 * to a plain field. It reads the filter's gaussian through getSigmaX_c, writes through setSigma,
 * and then calls refresh.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ErodeAlphaFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ErodeAlphaTool extends FilterTool<ErodeAlphaFilter> {
	@NonNull
	public static Info<ErodeAlphaFilter> getNewInfo() {
		return new Info<ErodeAlphaFilter>(R.string.t_Erode_alpha, "ErodeAlpha", "6") {
			private static final long serialVersionUID = 4516818678892846097L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<ErodeAlphaFilter> filter) {
				return new ErodeAlphaTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<ErodeAlphaFilter> [] getPresets() {
                return new ErodeAlphaFilter.Preset [] {
                        new ErodeAlphaFilter.Preset(R.string.Medium, "Medium", 3f, 0.5f, 1f),
                        new ErodeAlphaFilter.Preset(R.string.Stronger, "Stronger", 1f, 0.8f, 0.3f),
                        new ErodeAlphaFilter.Preset(R.string.Very_Strong, "Very Strong", 0f, 0.9f, 0.01f)
                };
			}

			@Override
			public boolean isAdvanced() {
				return true;
			}

		};
	}

    public static final long serialVersionUID = -953940950872911282L;
    private ErodeAlphaTool(@Nullable Layer from, @Nullable Filter.PresetBase<ErodeAlphaFilter> filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        return bottomMenuBuilder
                .add(
                        new PixelsOpt(getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.gaussian.getSigmaX_c(), 0f, 100f, new OnChangedFloatListener() {
                            public void onChanged(float v) {
                                filter.gaussian.setSigma(v);
                                refresh();
                            }
                        })
                )
                .add(
                        new PercentOpt(getString(R.string.t_Threshold), R.drawable.ic_leak_add_black_24dp, 0.01f, 1f, filter.u_threshold, this)
                )
                .add(
                        new PercentOpt(getString(R.string.t_Softness), R.drawable.ic_blur_black_24dp, 0.01f, 1f, filter.u_softness, this)
                );
    }
}
