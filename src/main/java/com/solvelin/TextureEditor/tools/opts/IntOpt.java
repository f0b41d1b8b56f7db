/*
 * Provides an integer seekbar with no suffix. It either writes each change into an integer uniform
 * and refreshes the tool, or forwards the change to a caller's listener. A null or 0 icon falls
 * back to the exposure drawable.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedWrapper;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class IntOpt extends SeekbarMenu {
	public IntOpt(@Nullable String title, @DrawableRes Integer icon, int minVal, int maxVal, @NonNull final TUniformInt value, @NonNull final Tool tool) {
		// The seekbar starts at the uniform's current value. This SeekbarMenu overload takes no
		// label color, unlike the percent and degree options.
		super(title, _getIcon(icon), TEApplication.getEditor(), value.get(), minVal, maxVal, false, 0, null, new OnChangedWrapper(new OnChangedIntListener() {
			@Override public void onChanged(int val) {
				value.set(val);
				tool.refresh();
			}
		}));
	}

	public IntOpt(@Nullable String title, @DrawableRes Integer icon, int val, int minVal, int maxVal, @Nullable OnChangedIntListener li) {
		// Li may be null; it is passed into OnChangedWrapper as is.
		super(title, _getIcon(icon), TEApplication.getEditor(), val, minVal, maxVal, false, 0, null, new OnChangedWrapper(li));
	}

	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_exposure_black_24dp;
		return icon;
	}
}
