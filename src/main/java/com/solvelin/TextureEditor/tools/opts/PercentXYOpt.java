/*
 * Groups two PercentOpt sliders for x and y under one submenu. One constructor writes each axis
 * into a TUniformVec2 and refreshes the tool. The other writes nothing and reports both current
 * values to an OnChange callback, tagging which axis the user moved.
 */
package com.solvelin.TextureEditor.tools.opts;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class PercentXYOpt extends SeekbarsSubMenu {
	/**
	 * Both fields are assigned in every constructor before any user interaction can trigger a
	 * listener.
	 */
	@NonNull private PercentOpt optX, optY;

	public PercentXYOpt(@NonNull String title, @DrawableRes int icon, final float minValX, final float maxValX, final float minValY, final float maxValY, @NonNull final TUniformVec2 position, @NonNull final Tool tab) {
		super(title, icon);

		// The null icon makes PercentOpt use its horizontal-swap default, and y gets the vertical
		// icon explicitly.
		optX = new PercentOpt(title + " x", null, 0, position.getX(), minValX, maxValX, new OnChangedFloatListener() {
			@Override public void onChanged(float valX) {
				position.setX(valX);
				tab.refresh();
			}
		});
		add(optX);

		optY = new PercentOpt(title + " y", R.drawable.ic_swap_vert_black_24dp, 0, position.getY(), minValY, maxValY, new OnChangedFloatListener() {
			@Override public void onChanged(float valY) {
				position.setY(valY);
				tab.refresh();
			}
		});
		add(optY);
	}

	public PercentXYOpt(@NonNull String title, @DrawableRes int icon, float valX, float minValX, float maxValX, float valY, final float minValY, final float maxValY, @Nullable final OnChange li) {
		super(title, icon);

		optX = new PercentOpt(title + " x", null, 0, valX, minValX, maxValX, new OnChangedFloatListener() {
			@Override public void onChanged(float valX) {
				// OptY is still null while optX is being built, but this listener runs only after
				// the constructor has assigned it. The y value is read from the sibling slider and
				// cast to float.
				if (li != null)
					li.onChange(valX, (float) optY.getValue(), ChangeSource.USER_X_CHANGE);
			}
		});
		add(optX);

		optY = new PercentOpt(title + " y", R.drawable.ic_swap_vert_black_24dp, 0, valY, minValY, maxValY, new OnChangedFloatListener() {
			@Override public void onChanged(float valY) {
				if (li != null)
					li.onChange((float) optX.getValue(), valY, ChangeSource.USER_Y_CHANGE);
			}
		});
		add(optY);
	}


	/**
	 * Sets x before y on the two sliders.
	 */
	public void setValue(float x, float y) {
		optX.setValue(x);
		optY.setValue(y);
	}


	public enum ChangeSource { USER_X_CHANGE, USER_Y_CHANGE }

	public interface OnChange {
		/**
		 * NewVal carries x and value carries y in every call from this class.
		 */
		void onChange(float newVal, float value, @NonNull ChangeSource changeSource);
	}
}
