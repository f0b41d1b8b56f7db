/*
 * Shows a spinner of labeled id enum values, either with a plain selection listener or bound to a
 * TUniformInt that receives the picked value's id.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Spinner over labeled id enum values, each shown with its label string.
 */
public class SpinnerOpt<T extends FilterProgram.LabeledIdEnum> extends AbstractSpinnerMenu<T> {
	public SpinnerOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, @NonNull T selected) {
		super(title, _getIcon(icon), selected);
	}

	public SpinnerOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, @NonNull T selected, @Nullable OnItemSelectedListener<T> l) {
		this(title, icon, selected);
		setOnItemSelectedListener(l);
	}

	/**
	 * Binds the spinner to an int uniform: a pick writes the value's id and refreshes the tool.
	 */
	public SpinnerOpt(@NonNull String title, @DrawableRes @Nullable Integer icon, @NonNull final TUniformInt value, @NonNull final Tool tool, @NonNull T selected) {
		// Every pick stores t.getId(), not the list position, in the uniform, then calls
		// tool.refresh.
		this(title, icon, selected, new OnItemSelectedListener<T>() {
			@Override public void onItemSelected(int position, T t) {
				value.set(t.getId());
				tool.refresh();
			}
		});
	}

	public SpinnerOpt<T> addAll(@NonNull T[] values) {
		// Labels are resolved through Tool.getString, so an active activity is needed; items keep
		// the array's order.
		for (T t : values)
			add(Tool.getString(t.getLabelRes()), t, 0);
		return this;
	}

	/**
	 * A null or 0 icon falls back to the tune drawable.
	 */
	private static int _getIcon(@DrawableRes @Nullable Integer icon) {
		// Null is checked first, so unboxing for the 0 test never meets null.
		if (icon == null || icon == 0)
			icon = R.drawable.ic_tune_black_24dp;
		return icon;
	}
}
