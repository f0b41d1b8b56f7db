/*
 * Editor screen that inherits TextureEditor behaviour but turns off advanced mode and routes
 * search and settings to this app's activities.
 */
package com.solvelin.PhotoEffects.activities.editor;

import com.solvelin.PhotoEffects.activities.PEPreferenceActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;

public class PEEditorActivity extends TEEditorActivity {
    @Override
    public boolean isAdvanced() {
        // Always false, so any advanced-only behaviour in the base editor stays off here.
        return false;
    }
    @Override
    public Class<?> getSearchClass() {
        return PESearchActivity.class;
    }
    @Override
    public Class<?> getPreferenceClass() {
        return PEPreferenceActivity.class;
    }
}
