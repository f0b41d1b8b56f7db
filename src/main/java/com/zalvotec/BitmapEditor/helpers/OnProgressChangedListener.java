/*
 * Adapts a SeekBar to the editor. Every progress change, whether from the user or set in code,
 * goes to the callback and then refreshes the current document fast or in full. Nothing happens
 * while the fragment is not initialised or forbids new actions, so the value is not forwarded
 * either.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.widget.SeekBar;

import com.zalvotec.BitmapEditor.BEFragment;

public class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener {
    BEFragment frag;
    BEFragment.RefreshType refreshType;

    public interface OnChagedListener {
        void onChanged(int progress);
    }

    OnChagedListener onChagedListener;

    public OnProgressChangedListener(BEFragment frag, BEFragment.RefreshType refreshType, OnChagedListener onChagedListener) {
        this.frag = frag;
        this.refreshType = refreshType;
        this.onChagedListener = onChagedListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(!frag.fragNotInitialisedOrNoNewActionAllowed() ) {
            onChagedListener.onChanged(progress);
            // Any other refresh type, including null, only forwards the value with no redraw.
            if(refreshType == BEFragment.RefreshType.FAST) frag.getCurTab().refreshFast();
            if(refreshType == BEFragment.RefreshType.FULL) frag.getCurTab().refreshFull();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
