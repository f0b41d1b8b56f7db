/*
 * Serializable per-app state kept alongside tabs, holding a Toolchain, the save dialog's quality
 * value and the user's layers-visibility choice.
 */
package com.solvelin.TextureEditor.activities.app;

import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;

public class TEApplicationState extends TabbedBaseApplicationState<TEApplicationTab> {
    private static final long serialVersionUID = -4568163150812030407L;

    private Toolchain toolchain = new Toolchain();
    public Toolchain getToolchain() {
        return toolchain;
    }
    /**
     * Quality value selected in the save dialog
     */
    private int saveDialogQualityValue;
    /**
     * Null means no choice has been made yet, which differs from an explicit true or false.
     */
    @Nullable
    private Boolean userManualLayersShow = null;
    @Nullable
    public Boolean getUserManualLayersShow() {
        return userManualLayersShow;
    }
    public void setUserManualLayersShow(@Nullable Boolean show) {
        userManualLayersShow = show;
    }
}
