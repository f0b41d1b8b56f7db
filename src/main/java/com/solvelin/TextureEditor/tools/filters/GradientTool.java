/*
 * Registers the gradient filter as an editor tool and builds a menu covering both colours, type,
 * angle, repeat, interpolation, start point and blend operation. The descriptor creates the tool
 * through the private constructor and supplies presets that fix every argument at once. Most
 * options are bound to filter fields and report changes to the tool itself. The start point is
 * different: it is stored in the filter's coordinates but edited as a fraction of the layer's
 * target bounds, so its two options convert between the two by hand.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GradientFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class GradientTool extends FilterTool<GradientFilter> {
	public static final long serialVersionUID = 3607326675732463538L;

	public static FilterTool.Info<GradientFilter> getNewInfo() {

		return new FilterTool.Info<GradientFilter>(R.string.t_Gradient, "Gradient", "4") {

			private static final long serialVersionUID = 1248834162355537081L;

			@NonNull
			@Override
			public FilterTool createTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GradientFilter> initialPreset) {

				return new GradientTool(layer, initialPreset);
			}

			@NonNull
			@Override
			public Filter.PresetBase<GradientFilter>[] getPresets() {
				// Each preset names one GradientFilter.Type, one Interpolation and one
				// BlendOperation together with its numeric values. Between them, the five presets
				// use four different types, and none sets the boolean argument to true.
				return new GradientFilter.Preset[]{
					new GradientFilter.Preset(R.string.Old_Photo, "Old Photo", -1, -11652342, GradientFilter.Type.RADIAL, 90f, false, GradientFilter.Interpolation.LINEAR, 0.5f, 0.5f, BlendFilter.BlendOperation.MIN),
					new GradientFilter.Preset(R.string.Worn, "Worn", -1, -16777216, GradientFilter.Type.LINEAR, 90f, false, GradientFilter.Interpolation.LINEAR, 0f, 0f, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.t_Light, "Light", -1, -16777216, GradientFilter.Type.RADIAL, 90f, false, GradientFilter.Interpolation.LINEAR, 0.75f, 0.25f, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.Vintage, "Vintage", -1260432, -15922941, GradientFilter.Type.BICONICAL, 45f, false, GradientFilter.Interpolation.SMOOTH, 0.5f, 0.75f, BlendFilter.BlendOperation.OVERLAY),
					new GradientFilter.Preset(R.string.Horizon, "Horizon", -16777216, -1, GradientFilter.Type.BILINEAR, 90f, false, GradientFilter.Interpolation.LINEAR, 0f, 0f, BlendFilter.BlendOperation.OVERLAY)
				};
			}
		};
	}

	private GradientTool(@Nullable Layer layer, @Nullable Filter.PresetBase<GradientFilter> initialPreset) {
		super(getNewInfo(), layer, initialPreset);
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {

		// The bounds are read once, when the menu is built. Both start-point listeners close over
		// this same Rect, so later edits map fractions against these bounds.
		Rect tb = _getTargetBounds();

		mb = mb.add(new ColorOpt(Tool.getString(R.string.t_Color_1), R.drawable.ic_format_color_fill_black_24dp, filter.u_color1.get(), this));
		mb = mb.add(new ColorOpt(Tool.getString(R.string.t_Color_2), R.drawable.ic_format_color_fill_black_24dp, filter.u_color2.get(), this));
		// The current selection is found by looking up the stored id with getById, and addAll then
		// offers every Type value as a choice.
		mb = mb.add(new SpinnerOpt(Tool.getString(R.string.t_Type), null, filter.u_type, this, GradientFilter.Type.getById(filter.u_type.get())).addAll(GradientFilter.Type.values()));
		mb = mb.add(new DegreesOpt(Tool.getString(R.string.t_Angle), R.drawable.ic_rotate_left_black_24dp, filter.u_angleRad, DegreesOpt.Unit.RADIANS, this));
		mb = mb.add(new CheckOpt(Tool.getString(R.string.t_Repeat), R.drawable.ic_repeat_black_24dp, filter.u_repeat, this));
		mb = mb.add(new SpinnerOpt(Tool.getString(R.string.t_Interpolation), 0, filter.u_interpolation, this, GradientFilter.Interpolation.getById(filter.u_interpolation.get())).addAll(GradientFilter.Interpolation.values()));

		// start point is edited as a fraction of the target bounds
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Start_x), R.drawable.ic_swap_horiz_black_24dp, ((filter.u_start_cc.getX() - tb.left) / tb.width()), 0, 1, new OnChangedFloatListener() {
			@Override
			public void onChanged(float p) {
				filter.u_start_cc.setX(MH.mix(p, tb.left, tb.right));
				refresh();
			}
		}));
		// The y option follows the x option above, using top, height and bottom in place of left,
		// width and right.
		mb = mb.add(new PercentOpt(Tool.getString(R.string.t_Start_y), R.drawable.ic_swap_vert_black_24dp, ((filter.u_start_cc.getY() - tb.top) / tb.height()), 0, 1, new OnChangedFloatListener() {
			@Override
			public void onChanged(float p) {
				filter.u_start_cc.setY(MH.mix(p, tb.top, tb.bottom));
				refresh();
			}
		}));
		mb = mb.add(new BlendOperationOpt(R.drawable.ic_invert_colors_black_24dp, filter.u_operation, this));

		return mb;
	}
}
