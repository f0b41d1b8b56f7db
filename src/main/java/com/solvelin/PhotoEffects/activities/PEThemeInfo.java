/*
 * Supplies a theme-list initialiser that first runs the shared ThemeInfo initialiser with the
 * given context, then returns a fixed theme name as the chosen theme.
 */
package com.solvelin.PhotoEffects.activities;

import android.content.Context;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.runnables.Function1;

public class PEThemeInfo {
    public static Function1<String, Context> themesListInitialiser = new Function1<String, Context>() {
        @Override
        public String run(Context ctx) {
            // The shared list is filled before the name is returned, so the returned theme can be
            // looked up.
            ThemeInfo.themesListInitialiser.run(ctx);

            return "Material.Pink";
        }
    };
}
