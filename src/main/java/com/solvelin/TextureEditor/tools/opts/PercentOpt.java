/*
 * Provides a seekbar with the percent flag on and a "%" suffix. Uniform-bound constructors write
 * each change into a float uniform and refresh the tool. The other constructors forward changes to
 * any given listener. Overloads without a label color pass 0, and all of them end in the last
 * constructor.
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
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class PercentOpt extends SeekbarMenu {
	public PercentOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, float minVal, float maxVal, @NonNull final TUniformFloat value, @NonNull final Tool tool) {
		// Delegates with label color 0.
		this(title, icon, 0, minVal, maxVal, value, tool);
	}
	public PercentOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, @ColorInt int labelColor, float minVal, float maxVal, @NonNull final TUniformFloat value, @NonNull final Tool tool) {
		// The seekbar starts at the uniform's current value.
		this(title, icon, labelColor, value.get(), minVal, maxVal, new OnChangedFloatListener() {
			@Override public void onChanged(float val) {
				value.set(val);
				tool.refresh();
			}
		});
	}
	public PercentOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, float val, float minVal, float maxVal, @Nullable OnChangedFloatListener l) {
		this(title, icon, 0, val, minVal, maxVal, l);
	}
	public PercentOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, @ColorInt int labelColor, float val, float minVal, float maxVal, @Nullable OnChangedFloatListener l) {
		// The true flag and "%" suffix set this apart from PixelsOpt, and it uses zero decimal
		// places.
		super(title, _getIcon(icon), labelColor, TEApplication.getEditor(), val, minVal, maxVal, true, 0, "%", new OnChangedWrapper(l));
	}
	/**
	 * Null or 0 falls back to the horizontal-swap drawable. PercentXYOpt relies on this for its x
	 * slider.
	 */
	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_swap_horiz_black_24dp;
		return icon;
	}
}
