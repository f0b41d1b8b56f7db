/*
 * Specialises the editor fragment with PE menu items, colors and two extra filter categories.
 */
package com.zalvotec.PhotoEditor;

import androidx.core.view.MenuItemCompat;
import android.view.View;

import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.Filter;
import com.zalvotec.BitmapEditor.Filter.FilterCategory;

public class PEFragment extends BEFragment {
	@Override
	public int _getSelectionColor(Filter filter) {
		// Both the selection color and the normal color come from filter.color, so the two look
		// the same.
		return filter.color;
	}

	@Override
	public int _getFilterColor(Filter filter) {
		return filter.color;
	}

	@Override
	protected void createMenu() {
		// Done and Undo are added before super.createMenu, so they come ahead of the base items in
		// insertion order, and Done is always shown as an action.
		mnuMainDone = listenDone(menu.add(R.string.Done));
		mnuMainDone.setIcon(((BEActivity) activity).getDrawableTintedMenuAction(R.drawable.ic_done_black_24dp));
		MenuItemCompat.setShowAsAction(mnuMainDone, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		mnuMainUndo = listenUndo(menu.add(R.string.Undo));
		_setIcon(mnuMainUndo, R.attr.actionUndoIcon, true);
		super.createMenu();
	}

	@Override
	protected Class<?> getSearchActivityClass() {
		return PESearchActivity.class;
	}

	@Override
	protected boolean showBottomMenuNames() {
		return true;
	}

	@Override
	public FilterCategory[] getExtraFilterCategories() {
		// Uses the same labels and icons, in the same order, as the tabs built in
		// initExtraFiltersCategories.
		FilterCategory[] display =
				{new FilterCategory(getString(R.string.Add), R.drawable.ic_add_black_24dp),
				 new FilterCategory(getString(R.string.Modify), R.drawable.ic_crop_black_24dp),};
		return display;
	}

	@Override
	protected void initExtraFiltersCategories() {
		_addFilterCategoryTab(getString(R.string.Add), R.drawable.ic_add_black_24dp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Add tab selects category index -2 and the Modify tab selects -1, both with
				// false as the second argument.
				selectFiltersCategory(-2, false);
			}
		});
		_addFilterCategoryTab(getString(R.string.Modify), R.drawable.ic_crop_black_24dp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFiltersCategory(-1, false);
			}
		});
	}
}
