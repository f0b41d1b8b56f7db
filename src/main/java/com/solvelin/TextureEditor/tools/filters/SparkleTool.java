/*
 * Builds the sparkle filter tool: a descriptor creates the tool and offers five presets, and the
 * bottom menu binds six options to filter fields. The center and radius options take their limits
 * from the rectangle returned by _getTargetBounds, read once when the menu is built. Every option
 * passes the tool itself as listener instead of a dedicated one.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SparkleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SparkleTool extends FilterTool<SparkleFilter> {
	public static final long serialVersionUID = 7059654907708573790L;

	public static FilterTool.Info<SparkleFilter> getNewInfo() {
		return new FilterTool.Info<SparkleFilter>(R.string.t_Sparkle, "Sparkle", "1") {
			private static final long serialVersionUID = -1224560363776747671L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SparkleFilter> preset) { return new SparkleTool(layer, preset); }

			@NonNull
			@Override
			public Filter.PresetBase<SparkleFilter>[] getPresets() {
				// Every preset but Petals uses Color.WHITE as its color; Petals passes a hex int
				// literal instead.
				return new SparkleFilter.Preset[]{
						new SparkleFilter.Preset(R.string.Spark, "Spark", Color.WHITE, .25f, .5f, 50, .75f, .25f, .02f),
						new SparkleFilter.Preset(R.string.Aura, "Aura", Color.WHITE, 1f, .4f, 2, .75f, .25f, .04f),
						new SparkleFilter.Preset(R.string.Petals, "Petals", 0xfffffbc3, .4f, .3f, 35, .75f, .25f, .03f),
						new SparkleFilter.Preset(R.string.Burst, "Burst", Color.WHITE, .25f, .35f, 200, .75f, .25f, .025f),
						new SparkleFilter.Preset(R.string.Shine, "Shine", Color.WHITE, .15f, .6f, 75, .5f, .15f, .04f)};
			}
		};
	}

	/**
	 * Private, so instances come from createTool; super receives a new Info from getNewInfo.
	 */
	private SparkleTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SparkleFilter> preset) { super(getNewInfo(), layer, preset);}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// The bounds are read once here, so the center and radius limits keep these values even if
		// the target bounds later change.
		Rect b = _getTargetBounds();
		// m is the shorter side, and the radius bounds scale with it: for 400 by 300 bounds m is
		// 300, so .01f * m gives 3 and 2f * m gives 600.
		int m = Math.min(b.width(), b.height());
		// The integer option runs from 1 to 200. The center option receives b.left, b.right, b.top
		// and b.bottom as its limits, with null in its two remaining slots.
		return mb
				.add(new ColorOpt(Tool.getString(R.string.t_Color), R.drawable.ic_format_color_fill_black_24dp, filter.u_color.get(), this))
				.add(new PercentOpt(Tool.getString(R.string.t_Randomness), R.drawable.ic_exposure_black_24dp, 0, 1, filter.u_randomnessRatio, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Amount), R.drawable.ic_brightness_5_black_24dp, 0, 1, filter.u_amount, this))
				.add(new IntOpt(Tool.getString(R.string.t_Rays), R.drawable.ic_wb_sunny_black_24dp, 1, 200, filter.u_rays, this))
				.add(new PixelsXYOpt(Tool.getString(R.string.t_Center), R.drawable.ic_gps_fixed_black_24dp, null, b.left, b.right, null, b.top, b.bottom, filter.u_center_cc, this))
				.add(new PixelsOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_size_black_24dp,
						.01f * m, 2f * m, 8192, filter.u_radius_c, this)
				);
	}
}
