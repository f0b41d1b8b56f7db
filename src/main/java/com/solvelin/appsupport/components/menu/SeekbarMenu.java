/*
 * Keeps a number for a toolbar item and lets the user edit it in a popup seek bar. A click builds
 * a SeekbarsPopupWindow holding only this item. The window calls createSeekEdit, which stores the
 * row in seekEdit and routes the row's changes into value and on to the listener. On dismiss the
 * window calls onSeekEditRemoved. setValue changes the number without calling the listener and
 * pushes it into an open row, and setup calls such as setGeometricSeekbar reach only rows created
 * after them.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.view.MenuItem;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An item holding a number in [min, max]: a click opens a popup with its seek bar, and the user's
 * changes go to the listener. With showAsPercent the value shows 100 times larger.
 */
public class SeekbarMenu extends ButtonMenu {

	public interface OnChangedListener {
		void onChanged(double newValue);
	}

	protected final Activity activity;
	protected double value;
	protected final double minValue, maxValue;
	protected final boolean showAsPercent;
	protected final int decimals;
	protected String unitStr;
	protected final int unitRes;
	protected boolean geometricSeekbar;
	protected final OnChangedListener onChangedListener;
	/** the row of the open popup, or null */
	protected SeekEdit seekEdit;

	public SeekbarMenu(String title, int iconRes, Activity activity, double initialValue, double minValue, double maxValue,
					   boolean showAsPercent, int decimals, int unitRes, OnChangedListener onChangedListener) {
		// The unit comes either as a resource (unitStr null) or as text (unitRes 0).
		// createSeekEdit uses the resource whenever unitRes is non-zero.
		this(title, iconRes, 0, activity, initialValue, minValue, maxValue, showAsPercent, decimals, null, unitRes, onChangedListener);
	}

	public SeekbarMenu(String title, int iconRes, Activity activity, double initialValue, double minValue, double maxValue,
					   boolean showAsPercent, int decimals, String unitStr, OnChangedListener onChangedListener) {
		this(title, iconRes, 0, activity, initialValue, minValue, maxValue, showAsPercent, decimals, unitStr, 0, onChangedListener);
	}

	/** iconTintColor: the color of the icon (0: the theme's) */
	public SeekbarMenu(String title, int iconRes, int iconTintColor, Activity activity, double initialValue, double minValue, double maxValue,
					   boolean showAsPercent, int decimals, String unitStr, OnChangedListener onChangedListener) {
		this(title, iconRes, iconTintColor, activity, initialValue, minValue, maxValue, showAsPercent, decimals, unitStr, 0, onChangedListener);
	}

	private SeekbarMenu(String title, int iconRes, int iconTintColor, Activity activity, double initialValue, double minValue, double maxValue,
						boolean showAsPercent, int decimals, String unitStr, int unitRes, OnChangedListener onChangedListener) {
		super(title, iconRes, null, null);
		tint = iconTintColor;
		this.activity = activity;
		// Also stored in the inherited context field, which onClick uses to build the popup.
		context = activity;
		value = initialValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.showAsPercent = showAsPercent;
		this.decimals = decimals;
		this.unitStr = unitStr;
		this.unitRes = unitRes;
		this.onChangedListener = onChangedListener;
	}

	/** a seek bar whose steps grow with the value, for fine control of small values */
	public SeekbarMenu setGeometricSeekbar(boolean geometricSeekbar) {
		// Read only in createSeekEdit, so a row already on screen keeps its old mode.
		this.geometricSeekbar = geometricSeekbar;
		return this;
	}

	public double getValue() {
		return value;
	}

	/** sets the value (also on an open seek bar) without calling the listener */
	public void setValue(double value) {
		this.value = value;
		// With no open row only the stored value changes, and the next row starts from it.
		if (seekEdit != null)
			seekEdit.setValue(value);
	}

	/** the row view; subclasses may return their own SeekEdit */
	public SeekEdit getNewSeekEdit(Activity activity) {
		return new SeekEdit(activity);
	}

	/** a new row set up for this item, which it keeps up to date until onSeekEditRemoved */
	public SeekEdit createSeekEdit() {
		// Each call replaces the stored row, so only the latest row receives setValue.
		seekEdit = getNewSeekEdit(activity);
		seekEdit.setup(getTitle(), getMenuItemIcon(activity), value, minValue, maxValue, showAsPercent, decimals,
				unitRes != 0 ? activity.getString(unitRes) : unitStr, geometricSeekbar, new OnChangedListener() {
					public void onChanged(double newValue) {
						// Stored before the listener runs, so getValue inside the listener already
						// returns newValue. The outer listener may be null.
						value = newValue;
						if (onChangedListener != null)
							onChangedListener.onChanged(newValue);
					}
				});
		return seekEdit;
	}

	public void onSeekEditRemoved() {
		// Without this, setValue would keep writing into the row of a dismissed popup.
		seekEdit = null;
	}

	@Override
	protected boolean onClick(MenuItem item) {
		// The popup's constructor takes an ArrayList, so the immutable singleton list is copied
		// into one. Returning true marks the click as handled.
		new SeekbarsPopupWindow(context, new ArrayList<>(Collections.singletonList(this))).showAsDropDown(getAnchor());
		return true;
	}
}
