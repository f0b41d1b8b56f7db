/*
 * Provides a DiffuseFilter tool with four preset strengths and a single scale slider. The
 * descriptor from getNewInfo creates tools through the private constructor, which fetches a fresh
 * descriptor for FilterTool. The slider does not show u_scale_c as stored. It divides the value by
 * the smaller side of the target bounds and multiplies by 1000, so the same slider position gives
 * a proportionally similar scale on targets of different sizes.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.DiffuseFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class DiffuseTool extends FilterTool<DiffuseFilter> {

	@NonNull
	public static Info<DiffuseFilter> getNewInfo() {
		return new Info<DiffuseFilter>(R.string.t_Diffuse, "Diffuse", "3") {
			private static final long serialVersionUID = 2360007022421226085L;

			@NonNull
            @Override
			public FilterTool createTool(@Nullable Layer from, @Nullable Filter.PresetBase<DiffuseFilter> filter) {
				return new DiffuseTool(from, filter);
			}

			@NonNull
            @Override
			public Filter.PresetBase<DiffuseFilter> [] getPresets() {
                return new DiffuseFilter.Preset [] {
                        new DiffuseFilter.Preset(R.string.Soft, "Soft", 0.004f),
                        new DiffuseFilter.Preset(R.string.Medium, "Medium", 0.006f),
                        new DiffuseFilter.Preset(R.string.Strong, "Strong", 0.008f),
                        new DiffuseFilter.Preset(R.string.Very_Strong, "Very Strong", 0.01f)
                };
			}
		};
	}

    public static final long serialVersionUID = -2380810903147322745L;
    private DiffuseTool(@Nullable Layer from, @Nullable Filter.PresetBase<DiffuseFilter> filter) {
		super(getNewInfo(), from, filter);
	}

    @Nullable
    @Override
    public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder bottomMenuBuilder) {
        // scale is shown relative to the smaller side of the target
        float s = Math.min(_getTargetBounds().width(), _getTargetBounds().height());
        return bottomMenuBuilder
                .add(
                        new PercentOpt(getString(R.string.t_Scale), R.drawable.ic_camera_black_24dp,
                                filter.u_scale_c.get() * 1000f / s,
                                0f, 10f,
                                new OnChangedFloatListener() {
                                    public void onChanged(float v) {
                                        filter.u_scale_c.set(v / 1000f * s);
                                        // refresh is called only after the converted value has
                                        // been written into the filter.
                                        refresh();
                                    }
                                }
                        )
                );
    }
}
