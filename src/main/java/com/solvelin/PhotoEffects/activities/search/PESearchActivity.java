/*
 * Search screen that plugs this app's theme initialiser, preference screen and editor into the
 * TextureEditor search activity.
 */
package com.solvelin.PhotoEffects.activities.search;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solvelin.PhotoEffects.activities.PEPreferenceActivity;
import com.solvelin.PhotoEffects.activities.PEThemeInfo;
import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchActivity;
import com.solvelin.appsupport.runnables.Function1;

public class PESearchActivity extends TESearchActivity {
    @Override
    protected Function1<String, Context> getThemesInitialiser() {
        // Handing over the shared static instance means the base search activity gets the
        // ThemeInfo list filled and "Material.Pink" as the selected theme.
        return PEThemeInfo.themesListInitialiser;
    }
    @Override
    public Class<?> getPreferenceClass() {
        return PEPreferenceActivity.class;
    }
    @Override
    public @NonNull Class<?> getEditorClass() {
        return PEEditorActivity.class;
    }
}
