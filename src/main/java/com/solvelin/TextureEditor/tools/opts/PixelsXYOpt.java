/*
 * Pairs two PixelsOpt sliders in one submenu, so the listener always gets both coordinates plus
 * which slider moved. One constructor binds the pair straight to a vec2 uniform and refreshes the
 * tool on every change. The others take a plain OnChange listener.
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

/**
 * Submenu holding two PixelsOpt sliders, one for x and one for y of a 2D value in pixels.
 */
public class PixelsXYOpt extends SeekbarsSubMenu {
	/**
	 * The listeners read these at callback time, so each report carries the other slider's current
	 * value.
	 */
	@NonNull private PixelsOpt optX, optY;

	public PixelsXYOpt(@NonNull String title, @DrawableRes int icon, @DrawableRes @Nullable Integer iconX, final float minValX, final float maxValX,
			@DrawableRes @Nullable Integer iconY, final float minValY, final float maxValY, @NonNull final TUniformVec2 position, @NonNull final Tool tool) {
		// The sliders start from the uniform's current x and y; each change writes both components
		// and then calls tool.refresh.
		this(title, icon, iconX, position.getX(), minValX, maxValX, iconY, position.getY(), minValY, maxValY, new OnChange() {
			@Override public void onChange(float x, float y, @NonNull ChangeSource changeSource) {
				position.setX(x);
				position.setY(y);
				tool.refresh();
			}
		});
	}

	public PixelsXYOpt(@NonNull String title, @DrawableRes int icon, float valX, float minValX, float maxValX, float valY, float minValY, float maxValY, @Nullable OnChange li) {
		// Null icons pick the default horizontal and vertical swap icons.
		this(title, icon, null, valX, minValX, maxValX, null, valY, minValY, maxValY, li);
	}

	public PixelsXYOpt(@NonNull String title, @DrawableRes int icon, @DrawableRes @Nullable Integer iconX, float valX, float minValX, float maxValX,
			@DrawableRes @Nullable Integer iconY, float valY, float minValY, float maxValY, @Nullable final OnChange li) {
		super(title, icon);

		// Each slider reports its own new value with the other slider's current one.
		optX = new PixelsOpt(title + " x", iconX != null ? iconX : R.drawable.ic_swap_horiz_black_24dp, valX, minValX, maxValX, new OnChangedFloatListener() {
			@Override public void onChanged(float x) {
				if (li != null)
					li.onChange(x, (float) optY.getValue(), ChangeSource.USER_X_CHANGE);
			}
		});
		add(optX);

		optY = new PixelsOpt(title + " y", iconY != null ? iconY : R.drawable.ic_swap_vert_black_24dp, valY, minValY, maxValY, new OnChangedFloatListener() {
			@Override public void onChanged(float y) {
				if (li != null)
					li.onChange((float) optX.getValue(), y, ChangeSource.USER_Y_CHANGE);
			}
		});
		add(optY);
	}

	public void setValue(float x, float y) {
		optX.setValue(x);
		optY.setValue(y);
	}

	/**
	 * Tells the listener which slider the user moved.
	 */
	public enum ChangeSource { USER_X_CHANGE, USER_Y_CHANGE }

	public interface OnChange {
		/** Arguments are always (x, y); the slider that did not move reports its current value. */
		void onChange(float x, float y, @NonNull ChangeSource changeSource);
	}
}
