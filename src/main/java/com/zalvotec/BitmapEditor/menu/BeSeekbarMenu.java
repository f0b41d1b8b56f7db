/*
 * Seek-bar menus whose three constructors differ by unit (resource id or string) and icon tint;
 * each caches the BEFragment. getNewSeekEdit supplies a SeekEdit that ignores value changes while
 * the fragment is not initialised or blocks new actions. Otherwise it runs the base handling, then
 * fast-refreshes the current document so the new value previews.
 */
package com.zalvotec.BitmapEditor.menu;

import android.app.Activity;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;

public class BeSeekbarMenu extends SeekbarMenu {

    BEFragment frag;
    Activity activity;

    public BeSeekbarMenu(String title, int iconRes, Activity activity, double initialValue, double minValue, double maxValue, boolean showAsPercent, int decimals, int unitRes, OnChangedListener onChangedListener) {
        super(title, iconRes, activity, initialValue, minValue, maxValue, showAsPercent, decimals, unitRes, onChangedListener);
        init(activity);
    }
    public BeSeekbarMenu(String title, int iconRes, Activity activity, double initialValue, double minValue, double maxValue, boolean showAsPercent, int decimals, String unitStr, OnChangedListener onChangedListener) {
        super(title, iconRes, activity, initialValue, minValue, maxValue, showAsPercent, decimals, unitStr, onChangedListener);
        init(activity);
    }

    public BeSeekbarMenu(String title, int iconRes, int iconTintColor, Activity activity, double initialValue, double minValue, double maxValue, boolean showAsPercent, int decimals, String unitStr, OnChangedListener onChangedListener) {
        super(title, iconRes, iconTintColor, activity, initialValue, minValue, maxValue, showAsPercent, decimals, unitStr, onChangedListener);
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        // The activity must be a BEActivity whose frag is a BEFragment, or a cast throws
        // ClassCastException.
        frag = (BEFragment)((BEActivity)activity).frag;
    }

    @Override
    public SeekEdit getNewSeekEdit(Activity activity) {
        // The anonymous SeekEdit reaches the cached fragment through the enclosing menu instance.
        return new SeekEdit(activity) {
            @Override
            public void onValueChanged(int progress) {
                // When blocked, the base handling is skipped too, not only the refresh.
                if(!BeSeekbarMenu.this.frag.fragNotInitialisedOrNoNewActionAllowed()) {
                    super.onValueChanged(progress);
                    BeSeekbarMenu.this.frag.getCurTab().refreshFast();
                }
            }
        };
    }
}
