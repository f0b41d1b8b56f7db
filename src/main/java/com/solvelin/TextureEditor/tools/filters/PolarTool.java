/*
 * Builds the polar coordinate filter tool: a static factory returns an Info with presets, a tool
 * creator and an advanced flag. Each tool's bottom menu holds a single spinner that chooses the
 * transform type stored in the filter's u_type.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.PolarFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class PolarTool extends FilterTool<PolarFilter> {

	public static final long serialVersionUID = -8020417867310715539L;

	public static Info<PolarFilter> getNewInfo() {
		return new Info<PolarFilter>(R.string.t_Polar, "Polar", "5") {

			private static final long serialVersionUID = -1672185079695083268L;

			@Override
			@NonNull
			public FilterTool<PolarFilter> createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PolarFilter> preset) {
				return new PolarTool(layer, preset);
			}

			// Three presets, each naming a single transform type: RECT_TO_POLAR, POLAR_TO_RECT or
			// INVERT_IN_CIRCLE.
			@Override
			@NonNull
			public Filter.PresetBase<PolarFilter>[] getPresets() {
				//noinspection unchecked
				return new PolarFilter.Preset[] {
				new PolarFilter.Preset(R.string.To_Polar, "To Polar", PolarFilter.Type.RECT_TO_POLAR),
				new PolarFilter.Preset(R.string.From_Polar, "From Polar", PolarFilter.Type.POLAR_TO_RECT),
				new PolarFilter.Preset(R.string.Circle_Inverted, "Circle Inverted", PolarFilter.Type.INVERT_IN_CIRCLE)
				};

			}

			// Returns true unconditionally, so the Polar Info is flagged as advanced.
			@Override
			public boolean isAdvanced() {
				return true;
			}
		};
	}

	private PolarTool(@Nullable Layer layer, @Nullable Filter.PresetBase<PolarFilter> presetBase) {
		super(getNewInfo(), layer, presetBase);
	}


	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {

		// The spinner's initial selection comes from looking up the stored id with
		// PolarFilter.Type.getById. addAll then fills its choices with every Type constant in
		// declaration order.
		return menuBuilder
		.add(new SpinnerOpt(getString(R.string.t_Type), 0, filter.u_type, this, PolarFilter.Type.getById(filter.u_type.get())).addAll(PolarFilter.Type.values()));
	}
}
