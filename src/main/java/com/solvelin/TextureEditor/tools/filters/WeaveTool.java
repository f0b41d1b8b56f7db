/*
 * Declares the weave filter tool. getNewInfo returns the Info that creates a WeaveTool and lists
 * eight presets, and the bottom menu builds options over the filter's settings. Four pixel sliders
 * edit the gap and thread size along x and y through listeners that write the value and call
 * refresh(). Three checkboxes toggle boolean fields, and two colour pickers start from the current
 * x and y colours; the checkboxes and pickers use the tool itself as listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.WeaveFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class WeaveTool extends FilterTool<WeaveFilter> {

	private static final long serialVersionUID = -8487524147350839018L;

	public static FilterTool.Info<WeaveFilter> getNewInfo() {
		return new FilterTool.Info<WeaveFilter>(R.string.t_Weave, "Weave", "4") {

			private static final long serialVersionUID = -3261264055619057419L;

			@Override
			@NonNull public FilterTool createTool(@Nullable Layer d, @Nullable Filter.PresetBase<WeaveFilter> preset) {
				return new WeaveTool(d, preset);
			}

			@Override
			@NonNull public Filter.PresetBase<WeaveFilter>[] getPresets() {
				// Each preset is a string resource, a name, four numbers, three booleans and two
				// packed colour ints, matching the count of check and colour options built below.
				// In every preset the first two numbers are equal, as are the last two, and every
				// colour has a full 0xFF top byte.
				return new WeaveFilter.Preset[]{
						new WeaveFilter.Preset(R.string.Weaved_Wool, "Weaved Wool", .064f, .064f, .064f, .064f, false, true, true, 0xFFFFFFF0, 0xFFFFFBEB),
						new WeaveFilter.Preset(R.string.Huge, "Huge", .06666667f, .06666667f, .4f, .4f, true, false, true, 0xFFFFFFFF, 0xFF000000),
						new WeaveFilter.Preset(R.string.Large, "Large", .032f, .032f, .08533333f, .08533333f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Knit, "Knit", .010666667f, .010666667f, .026666667f, .026666667f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Medium, "Medium", .016f, .016f, .042666666f, .042666666f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Large_Spaced, "Large Spaced", .08533333f, .08533333f, .08533333f, .08533333f, true, false, true, 0xFFFF8080, 0xFF8080FF),
						new WeaveFilter.Preset(R.string.Weaved_Wood, "Weaved Wood", .064f, .064f, .064f, .064f, false, false, true, 0xFFFBF3C0, 0xFFEDD792),
						new WeaveFilter.Preset(R.string.Grid, "Grid", .128f, .128f, .064f, .064f, false, false, false, 0xFFFFFFFF, 0xFFFFFFFF),
				};
			}
		};
	}

	/**
	 * The constructor is private, so WeaveTool is only built through the Info factory, and each
	 * construction calls getNewInfo() again to pass a fresh Info to FilterTool.
	 */
	private WeaveTool(@Nullable Layer d, @Nullable Filter.PresetBase<WeaveFilter> preset) {
		super(getNewInfo(), d, preset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder menuBuilder) {
		// Each of the four size sliders spans 0 to 500 pixels and reads and writes the filter's
		// current value without any scaling.
		menuBuilder.add(new PixelsOpt(
						Tool.getString(R.string.t_X_gap),
						R.drawable.ic_swap_horiz_black_24dp,
						((WeaveFilter) filter).u_gap_c.getX(),
						0, 500f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								((WeaveFilter) filter).u_gap_c.setX(text);
								// Only the x component of the gap changes before refresh()
								// redraws.
								refresh();
							}
						})
		);

		menuBuilder.add(new PixelsOpt(
						Tool.getString(R.string.t_Y_gap),
						R.drawable.ic_swap_vert_black_24dp,
						((WeaveFilter) filter).u_gap_c.getY(),
						0, 500f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								((WeaveFilter) filter).u_gap_c.setY(text);
								// Only the y component of the gap changes before refresh()
								// redraws.
								refresh();
							}
						})
		);

		// The widths follow the same pattern as the gaps but edit u_size_c instead of u_gap_c.
		menuBuilder.add(new PixelsOpt(
						Tool.getString(R.string.t_X_width),
						R.drawable.ic_swap_horiz_black_24dp,
						((WeaveFilter) filter).u_size_c.getX(),
						0, 500f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								((WeaveFilter) filter).u_size_c.setX(text);
								refresh();
							}
						})
		);

		menuBuilder.add(new PixelsOpt(
						Tool.getString(R.string.t_Y_width),
						R.drawable.ic_swap_vert_black_24dp,
						((WeaveFilter) filter).u_size_c.getY(),
						0, 500f,
						new OnChangedFloatListener() {

							@Override
							public void onChanged(float text) {
								((WeaveFilter) filter).u_size_c.setY(text);
								refresh();
							}
						})
		);

		// The three checkboxes receive the filter's boolean fields and the tool as listener, with
		// no local listener, so this method writes nothing back itself.
		menuBuilder.add(new CheckOpt(
						Tool.getString(R.string.t_Use_image_colors),
						R.drawable.ic_invert_colors_black_24dp,
						((WeaveFilter) filter).u_useImageColors, this)
		);

		menuBuilder.add(new CheckOpt(
						Tool.getString(R.string.t_Round_threads),
						R.drawable.ic_corner_black_24dp,
						((WeaveFilter) filter).u_roundThreads, this)
		);

		menuBuilder.add(new CheckOpt(
						Tool.getString(R.string.t_Shade_crossings),
						R.drawable.ic_corner_black_24dp,
						((WeaveFilter) filter).u_shadeCrossings, this)
		);

		// The colour pickers receive the value read with get() and report changes to the tool
		// rather than writing u_xColor or u_yColor here. The start colour comes from u_xColor and
		// the end colour from u_yColor.
		menuBuilder.add(new ColorOpt(
						Tool.getString(R.string.t_Start_color),
						R.drawable.ic_format_color_fill_black_24dp,
						((WeaveFilter) filter).u_xColor.get(), this)
		);

		menuBuilder.add(new ColorOpt(
						Tool.getString(R.string.t_End_color),
						R.drawable.ic_format_color_fill_black_24dp,
						((WeaveFilter) filter).u_yColor.get(), this)
		);

		return menuBuilder;
	}
}
