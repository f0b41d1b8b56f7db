/*
 * Provides a degree-valued seekbar with a degree-sign suffix. The uniform-bound constructors
 * convert between the seekbar's degrees and a uniform stored in degrees or radians, as the Unit
 * argument chooses. The listener type computes radians from the degrees reported by the seekbar.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class DegreesOpt extends SeekbarMenu {
	public DegreesOpt(@NonNull String title, @DrawableRes Integer icon, float val, @Nullable OnChangedDegreesListener l) {
		// Uses label color 0 and a 0–360 range.
		this(title, icon, 0, val, 0, 360, l);
	}
	public DegreesOpt(@NonNull String title, @DrawableRes Integer icon, @NonNull final TUniformFloat value, @NonNull final Unit unit, @NonNull final Tool tool) {
		this(title, icon, 0, 0, 360, value, unit, tool);
	}
	public DegreesOpt(
			@NonNull String title,
			@DrawableRes Integer icon,
			@ColorInt int labelColor,
			float minVal, float maxVal,
			@NonNull final TUniformFloat value,
			@NonNull final Unit unit,
			@NonNull final Tool tool
	) {
		// The seekbar always works in degrees, so a radian uniform is converted for display and
		// converted back in the listener below.
		this(title, icon, labelColor,
				unit == Unit.RADIANS ? MH.degFromRad(value.get()) : value.get(),
				minVal, maxVal,
				new OnChangedDegreesListener() {
					@Override public void onChanged(float deg, float rad) {
						float v = unit == Unit.RADIANS ? rad : deg;
						value.set(v);
						tool.refresh();
					}
				});
	}
	public DegreesOpt(@NonNull String title, @DrawableRes Integer icon, @ColorInt int labelColor, float val, float minVal, float maxVal, @Nullable OnChangedDegreesListener l) {
		// Zero decimal places, with the percent flag off and the degree sign as the suffix.
		super(title, _getIcon(icon), labelColor, TEApplication.getEditor(), val,
				minVal, maxVal, false, 0, Tool.getString(R.string.sign_degrees), new OnChangedWrapper(l));
	}
	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_rotate_left_black_24dp;
		return icon;
	}

	public abstract static class OnChangedDegreesListener implements OnChangedFloatListener {
		public abstract void onChanged(float degrees, float radians);
		/**
		 * Derives radians from degrees. For example, 90 becomes 90·π/180 ≈ 1.5708.
		 */
		@Override public void onChanged(float degrees) {
			onChanged(degrees, (float) (degrees * Math.PI / 180));
		}
	}

	public enum Unit {DEGREES, RADIANS}
}
