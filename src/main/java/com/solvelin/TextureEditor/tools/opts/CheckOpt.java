/*
 * Provides checkbox menu items. One constructor binds the checkbox to a boolean uniform and
 * refreshes the tool on each click. The other takes a plain checked state and any click listener.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;

public class CheckOpt extends CheckMenu {
	public CheckOpt(@NonNull String title, @DrawableRes Integer icon, @NonNull final TUniformBool value, @NonNull final Tool tool) {
		super(title, _getIcon(icon), value.get(), new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				// Copies the item's checked state as reported at click time into the uniform, then
				// re-renders.
				value.set(item.isChecked());
				tool.refresh();
				return true;
			}
		});
	}
	public CheckOpt(@NonNull String title, @DrawableRes Integer icon, boolean checked, @Nullable MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
		super(title, _getIcon(icon), checked, onMenuItemClickListener);
	}
	/**
	 * A null or 0 icon falls back to the checkbox drawable, so callers can omit the icon.
	 */
	private static int _getIcon(@DrawableRes Integer icon) {
		if(icon == null || icon == 0)
			icon = R.drawable.ic_check_box_black_24dp;
		return icon;
	}
}
