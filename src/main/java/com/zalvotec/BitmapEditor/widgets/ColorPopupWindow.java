/*
 * A focusable 250 by 250 popup whose only content is a ColorSelectorView, started with the given
 * color and picker bitmap. Color changes go straight to the caller's listener, and getListView
 * returns that selector view.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;

import de.devmil.common.ui.color.ColorSelectorView;

public class ColorPopupWindow extends PopupWindow {
    View content;

    public ColorPopupWindow(Context activity, int color, Bitmap pickerBitmap, final ColorSelectorView.OnColorChangedListener listener) {
        super(activity, null, R.attr.listPopupWindowStyle);

		setWidth(AH.px(activity, 250));
		setHeight(AH.px(activity, 250));
        // Being focusable lets the popup take input focus while it is shown.
        setFocusable(true);

        ColorSelectorView csv = new ColorSelectorView(activity, pickerBitmap);
        csv.setColor(color);
        csv.setOnColorChangedListener(listener);
        this.content = csv;

		setContentView(content);
	}

	public View getListView() {
		return content;
	}
}
