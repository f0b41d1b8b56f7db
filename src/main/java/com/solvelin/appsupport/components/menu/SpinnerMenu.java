/*
 * String-only form of AbstractSpinnerMenu whose add overloads pass the value in two argument
 * slots.
 */
package com.solvelin.appsupport.components.menu;

import androidx.annotation.NonNull;

/**
 * List menu with dynamically added String items (add())
 */

@Deprecated
public class SpinnerMenu extends AbstractSpinnerMenu<String>
{

    /**
     * Narrows the generic listener so callbacks receive the value as a String.
     */
    @Deprecated
    public interface OnItemSelectedListener extends AbstractSpinnerMenu.OnItemSelectedListener<String>
    {
        @Override
        void onItemSelected(int position, @NonNull String value);
    }


    public SpinnerMenu(String title, int id, String defaultValue)
    {
        super(title, id, defaultValue);
    }

    public SpinnerMenu(String title, String defaultValue)
    {
        super(title, defaultValue);
    }

    public SpinnerMenu add(String value, int id)
    {
        // Passes value twice and id twice; the three-argument form below differs only in passing
        // iconId in place of the second id.
        add(value, value, id, id);
        return this;
    }

    public SpinnerMenu add(String value, int id, int iconId)
    {
        add(value, value, id, iconId);
        return this;
    }

}
