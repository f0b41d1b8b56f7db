/*
 * Builds a centered, single-line, clickable text tab. Its background changes with view state: one
 * fill while selected, another while pressed, and none otherwise. The icon goes in the top
 * compound-drawable slot.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvelin.appsupport.helper.AH;

/**
 * A tab of a TabsView: an icon above an optional title, highlighted while selected.
 */
public class TabButton extends AppCompatTextView {

	public TabButton(Context context, String title) {
		super(context);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setClickable(true);
		setFocusable(true);
		int p = AH.px(context, 8);
		setPadding(p, p, p, p);
		setCompoundDrawablePadding(AH.px(context, 2));
		StateListDrawable bg = new StateListDrawable();
		// StateListDrawable uses the first state it finds that matches, in the order added. A tab
		// that is both selected and pressed therefore shows the selected fill.
		bg.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(0x40808080));
		bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x20808080));
		setBackground(bg);
		setText(title);
	}

	/** the icon, above the title */
	public void setIcon(Drawable icon) {
		setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
	}

	/** padding as {left, top, right, bottom} */
	public void setCustomPadding(int[] padding) {
		// The array must hold at least four values, or the index access throws.
		setPadding(padding[0], padding[1], padding[2], padding[3]);
	}
}
