/*
 * Builds the sphere filter tool, whose descriptor creates it and lists five presets. The bottom
 * menu shows the radius and the center as fractions of the target bounds rather than raw
 * coordinates. Each slider's starting value is converted from the filter's stored value, and its
 * listener converts the slider value back before writing it and calling refresh. The refraction
 * index is bound directly to its field.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SphereFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class SphereTool extends FilterTool<SphereFilter> {
	public static final long serialVersionUID = -5689206827662569279L;

	public static FilterTool.Info<SphereFilter> getNewInfo() { return new FilterTool.Info<SphereFilter>(R.string.t_Sphere, "Sphere", "5") {
		private static final long serialVersionUID = -2154079976003160149L;

		@NonNull
		@Override
		public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SphereFilter> preset) { return new SphereTool(layer, preset); }

		@NonNull
		@Override
		public Filter.PresetBase<SphereFilter>[] getPresets() {
			// Large, Small and Sphere differ only in their second value, .6f, .2f and .4f. Every
			// preset keeps .5f as its third value.
			return new SphereFilter.Preset[]{
					new SphereFilter.Preset(R.string.Inverse, "Inverse", .6f, .4f, .5f, .5f),
					new SphereFilter.Preset(R.string.Large, "Large", 2.5f, .6f, .5f, .5f),
					new SphereFilter.Preset(R.string.Small, "Small", 2.5f, .2f, .5f, .5f),
					new SphereFilter.Preset(R.string.Globe, "Globe", 2f, .4f, .5f, 1f),
					new SphereFilter.Preset(R.string.t_Sphere, "Sphere", 2.5f, .4f, .5f, .5f),
			};
		}
	};
	}

	private SphereTool(@Nullable Layer layer, @Nullable Filter.PresetBase<SphereFilter> preset) { super(getNewInfo(), layer, preset);}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		// The listeners below capture b, w, h and m as they are now, so the conversions keep using
		// these bounds even if the target bounds change later.
		Rect b = _getTargetBounds();
		// w and h are floats so the divisions below yield fractions; zero-sized bounds would make
		// them give infinity or NaN.
		float w = b.width();
		float h = b.height();
		// m is the shorter side: for 400 by 300 bounds m is 300, a stored radius of 120 shows as
		// 0.4, and moving the slider to 0.5 stores 150.
		float m = Math.min(w, h);
		// The radius slider spans 0 to 2 in units of m; the initial center X is (x - b.left) / w,
		// so x = 250 in bounds starting at 50 with width 400 shows 0.5.
		return mb
				.add(new PercentOpt(Tool.getString(R.string.t_Refraction_index), R.drawable.ic_panorama_vertical_black_24dp,0.01f,3,filter.u_refractionIndex, this))
				.add(new PercentOpt(Tool.getString(R.string.t_Radius), R.drawable.ic_size_black_24dp, filter.u_radius_c.get() / m, 0, 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						filter.u_radius_c.set(val * m);
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Center_X), R.drawable.ic_swap_horiz_black_24dp, (filter.u_center_cc.getX() - b.left) / w, 0, 1, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// The slider fraction goes to MH.mix with the left and right edges of the
						// captured bounds, and the result becomes the new X center.
						filter.u_center_cc.setX(MH.mix(val, b.left, b.right));
						refresh();
					}
				}))
				.add(new PercentOpt(Tool.getString(R.string.t_Center_Y), R.drawable.ic_swap_vert_black_24dp, (filter.u_center_cc.getY() - b.top) / h, 0, 1, new OnChangedFloatListener() {
					@Override
					public void onChanged(float val) {
						// Same as the X listener, using the top and bottom edges.
						filter.u_center_cc.setY(MH.mix(val, b.top, b.bottom));
						refresh();
					}
				}));
	}
}
