/*
 * Menu item that, on click, opens a popup with the seekbar menus collected in subitems, dropped
 * down under the toolbar view with the id topMenuItemId. Its icon is wrapped with submenu
 * decoration.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

/**
 * Submenu with integer seekbars
 */

public class SeekbarsSubMenu extends ButtonMenu
{

    /**
     * A new popup is built from this list on every show, so items added after showing appear the
     * next time it opens.
     */
    public ArrayList<SeekbarMenu> subitems = new ArrayList<>();

    public SeekbarsSubMenu(String title, int id)
    {
        super(title, id, null, null);
        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                show();
                return true;
            }

        };
    }

    public void show()
    {
        SeekbarsPopupWindow seekbarsPopupWindow = new SeekbarsPopupWindow(context, subitems);
        // Needs the inherited toolbar and topMenuItemId to be set before the first click.
        View anchor = toolbar.findViewById(topMenuItemId);
        seekbarsPopupWindow.showAsDropDown(anchor);
    }

    // menu mods
    public SeekbarsSubMenu add(SeekbarMenu seekbarMenu)
    {
        subitems.add(seekbarMenu);
        return this;
    }

    public SeekbarsSubMenu add(int groupPosition, SeekbarMenu seekbarMenu)
    {
        // groupPosition must be between 0 and the current size, or ArrayList throws
        // IndexOutOfBoundsException.
        subitems.add(groupPosition, seekbarMenu);
        return this;
    }

    // rendering
    @Override
    protected Drawable getMenuItemIcon(Context c)
    {
        Drawable d = getMenuItemIcon(c, iconRes, tint, getTintAttr());
        // The tint is applied to the base icon first and again when the submenu drawable is built
        // around it.
        d = DH.getSubmenuDrawable(c, d, tint, getTintAttr());
        return d;
    }

}
