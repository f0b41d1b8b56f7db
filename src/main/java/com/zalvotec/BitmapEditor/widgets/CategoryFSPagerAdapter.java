/*
 * Supplies one CategoryFragment per filter category that BEFragment reports, titled by category.
 * It reads the base class's private mFragments list through RH, so getItem can return a live
 * fragment already held for a position instead of always creating a new one.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solvelin.appsupport.helper.RH;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.Filter;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class CategoryFSPagerAdapter extends FragmentStatePagerAdapter {
    BEFragment frag;
    Filter.FilterCategory[] catNames;
    public ArrayList<CategoryFragment> cachedItems;

    public CategoryFSPagerAdapter(FragmentManager fm, BEFragment frag) {
        super(fm);
        cachedItems = (ArrayList<CategoryFragment>) RH.getField(FragmentStatePagerAdapter.class, this, "mFragments");
        D.w("cachedItems.size()=" + cachedItems.size());
        this.frag = frag;
        // The categories are read once, so getCount and getPageTitle do not see later changes to
        // BEFragment's categories.
        this.catNames = frag.getFilterCategories();
    }

    @Override
    public Fragment getItem(int i) {
        // A position past the end of the list, an empty slot, or a fragment marked destroyed all
        // lead to a new fragment. Its index goes into the "id" argument, which
        // CategoryFragment.readArgs reads back.
        CategoryFragment fragment = i < cachedItems.size() ? cachedItems.get(i) : null;
        if(fragment == null || fragment.isDestroyed)
        {
            fragment = new CategoryFragment();
            Bundle args = new Bundle();
            args.putInt("id", i);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return catNames.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return catNames[position].title;
    }
}
