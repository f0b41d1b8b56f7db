/*
 * Wraps ButtonMenu so callers pass a string resource id, resolved through Tool.getString, and
 * supplies null for ButtonMenu's last argument.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ButtonMenu;

public class ButtonOpt extends ButtonMenu {
	public ButtonOpt(@StringRes int title, @DrawableRes int icon, @Nullable MenuItem.OnMenuItemClickListener ocl) {
		super(Tool.getString(title), icon, ocl, null);
	}
}
