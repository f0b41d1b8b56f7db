/*
 * Provides a seekbar without the percent flag and with no suffix, and an adjustable number of
 * decimal places. Uniform-bound constructors write changes into a float uniform and refresh the
 * tool. The others forward changes to a caller's listener.
 */
package com.solvelin.TextureEditor.tools.opts;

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

public class PixelsOpt extends SeekbarMenu {
	public PixelsOpt(@Nullable String title, @DrawableRes Integer icon, float minVal, float maxVal, @NonNull final TUniformFloat val, @NonNull final Tool tool) {
		// Uses zero decimal places.
		this(title, icon, minVal, maxVal, 0, val, tool);
	}
	public PixelsOpt(@Nullable String title, @DrawableRes Integer icon, float minVal, float maxVal, int decimalPlaces, @NonNull final TUniformFloat val, @NonNull final Tool tool) {
		// The icon is resolved here and again in the last constructor. The second call leaves the
		// already non-zero id unchanged.
		this(title, _getIcon(icon), val.get(), minVal, maxVal, decimalPlaces, new OnChangedFloatListener() {
			@Override public void onChanged(float v) {
				val.set(v);
				tool.refresh();
			}
		});
	}
	public PixelsOpt(@Nullable String title, @DrawableRes Integer icon, float val, float minVal, float maxVal, @Nullable OnChangedFloatListener l) {
		this(title, icon, val, minVal, maxVal, 0, l);
	}
	public PixelsOpt(@Nullable String title, @DrawableRes Integer icon, float val, float minVal, float maxVal, int decimalPlaces, @Nullable OnChangedFloatListener l) {
		// The false flag and null suffix distinguish this from PercentOpt, and decimalPlaces sets
		// the seekbar's precision.
		super(title, _getIcon(icon), TEApplication.getEditor(), val, minVal, maxVal, false, decimalPlaces, null, new OnChangedWrapper(l));
	}
	/**
	 * A null or 0 icon falls back to the focus drawable.
	 */
	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_filter_center_focus_black_24dp;
		return icon;
	}
}
