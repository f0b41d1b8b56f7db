/*
 * Stores the color and shows it as the tint of the item's icon. Both the popup and setColor write
 * the field, then call onColorChaged to redraw the icon. The popup opens on the item's toolbar
 * view and reports every change to the listener, including live ones.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.zalvotec.BitmapEditor.widgets.ColorPopupWindow;

import de.devmil.common.ui.color.ColorSelectorView;

/**
 * A color item: its icon shows the color, a click opens the color popup (with a picture to pick
 * from, if the listener gives one), and each change goes to the listener.
 */
public class ColorMenu extends ButtonMenu {

	/**
	 * Asked on each click; a null bitmap opens the popup without a picture.
	 */
	public interface OnShowColorPopupWindowListener {
		Bitmap getPickerBitmap();
	}

	/** implement either method; liveEdit is true while the user is still dragging */
	public interface OnColorChangedListener {
		/**
		 * The two-argument form falls through to this one. Overriding it takes every call from
		 * this class; overriding only this one gets each change without the flag; overriding
		 * neither ignores all changes.
		 */
		default void onChanged(int newColor) {
		}

		default void onChanged(int newColor, boolean liveEdit) {
			onChanged(newColor);
		}
	}

	protected final Activity activity;
	protected int color;
	protected final OnColorChangedListener onColorChangedListener;
	protected final OnShowColorPopupWindowListener onShowColorPopupWindowListener;

	public ColorMenu(String title, int iconRes, int color, Activity activity, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener) {
		super(title, iconRes, null, null);
		this.color = color;
		this.activity = activity;
		context = activity;
		this.onColorChangedListener = onColorChangedListener;
		this.onShowColorPopupWindowListener = onShowColorPopupWindowListener;
	}

	/** sets the color; notify also tells the listener */
	public void setColor(Activity activity, int color, boolean notify) {
		this.color = color;
		// With notify false the listener is skipped and only the icon changes. From here the
		// listener always hears liveEdit false.
		if (notify && onColorChangedListener != null)
			onColorChangedListener.onChanged(color, false);
		onColorChaged();
	}

	/** after each change of the color: shows it in the icon */
	protected void onColorChaged() {
		if (menuItem != null)
			menuItem.setIcon(getMenuItemIcon(context));
	}

	@Override
	protected Drawable getMenuItemIcon(Context c) {
		// ORing with 0xFF000000 forces full alpha, so 0x80FF0000 tints as 0xFFFF0000 and a
		// translucent color still tints opaquely.
		return getMenuItemIcon(c, iconRes, color | 0xFF000000, getTintAttr());
	}

	@Override
	protected boolean onClick(MenuItem item) {
		Bitmap pickerBitmap = onShowColorPopupWindowListener != null ? onShowColorPopupWindowListener.getPickerBitmap() : null;
		new ColorPopupWindow(activity, color, pickerBitmap, new ColorSelectorView.OnColorChangedListener() {
			public void onColorChanged(int newColor, boolean fastPreview) {
				// The field follows every change, live ones too, so the next popup opens at the
				// last color.
				color = newColor;
				if (onColorChangedListener != null)
					onColorChangedListener.onChanged(newColor, fastPreview);
				onColorChaged();
			}
		}).showAsDropDown(getAnchor());
		// Returns true to mark the click handled; the popup delivers the result.
		return true;
	}
}
