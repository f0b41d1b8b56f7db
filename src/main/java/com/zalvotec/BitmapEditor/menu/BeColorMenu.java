/*
 * A color menu that, after the base handling of a color change, fast-refreshes the current
 * document so the pick previews at once. The activity must be a BEActivity whose frag is a
 * BEFragment.
 */
package com.zalvotec.BitmapEditor.menu;

import android.app.Activity;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;

public class BeColorMenu extends ColorMenu {

    BEFragment frag;
    Activity activity;

    public BeColorMenu(String title, int iconRes, int initialColor, BaseActivity activity, OnColorChangedListener onChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener) {
        super(title, iconRes, initialColor, activity, onChangedListener, onShowColorPopupWindowListener);
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        // Both casts throw ClassCastException if the activity or its frag has another type.
        frag = (BEFragment)((BEActivity)activity).frag;
    }

    @Override
    protected void onColorChaged() {
        super.onColorChaged();
        // Uses the fragment cached at construction, not a fresh lookup.
        frag.getCurTab().refreshFast();
    }
}
