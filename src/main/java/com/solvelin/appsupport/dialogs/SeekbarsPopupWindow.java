/*
 * Shows one seek bar row per visible SeekbarMenu in a full-width popup. Each row is created by its
 * menu, which then tracks the row. When the popup is dismissed, every menu is told, so no menu
 * keeps a row of a closed popup.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

/**
 * A popup with one seek bar row per visible SeekbarMenu; the rows report to their menus while it
 * is open.
 */
public class SeekbarsPopupWindow extends PopupWindow {

	public SeekbarsPopupWindow(Context context, final ArrayList<SeekbarMenu> seekbarMenus) {
		super(context);
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Adds 4 dp of padding above and below, converted with the context's density, for example
		// 11 px at density 2.625.
		int p = AH.px(context, 4);
		rows.setPadding(0, p, 0, p);
		// A hidden menu gets no row and keeps seekEdit null.
		for (SeekbarMenu m : seekbarMenus)
			if (m.isVisible())
				rows.addView(m.createSeekEdit(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(rows);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without a background drawable the popup would show no theme background behind the rows.
		setBackgroundDrawable(new ColorDrawable(AH.getCurrentThemeAttrColor(context, android.R.attr.colorBackground)));
		// Focusable, so the rows can take input. Together with setOutsideTouchable, a touch
		// outside the popup dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				// Clears every menu in the list, including hidden ones that never had a row.
				for (SeekbarMenu m : seekbarMenus)
					m.onSeekEditRemoved();
			}
		});
	}
}
