/*
 * Feeds a pager with one GroupFragment per ShortcutGroup. getItem packs the group into the
 * fragment's arguments. The fragment reads it back in onCreateView and builds a horizontally
 * scrolling row: filter infos become FilterShortcut thumbnails, and any other tool info becomes an
 * icon-and-title button of the same size. Because getItemPosition answers POSITION_NONE,
 * notifyDataSetChanged drops every page and calls getItem again, and that re-queries the group's
 * tools. FilterShortcut.pose must be set before any page is created, since both kinds of item take
 * their size from it.
 */
package com.solvelin.TextureEditor.tools.shortcuts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;

/**
 * The pages of the shortcuts bar, one per group: a row of tool buttons and filter shortcuts.
 */
public class ShortcutsListAdapter extends FragmentPagerAdapter {

	@NonNull private final ShortcutGroup[] groups;

	public ShortcutsListAdapter(@NonNull FragmentManager fm, @NonNull ShortcutGroup[] groups) {
		// Only the current page's fragment is moved to the resumed state; neighbouring pages kept
		// by the pager stay started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.length;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		GroupFragment f = new GroupFragment();
		Bundle args = new Bundle();
		// Passing the group through the argument bundle, not a constructor, lets the fragment
		// manager recreate the page from its saved arguments.
		args.putSerializable(GroupFragment.ARG_GROUP, groups[position]);
		f.setArguments(args);
		return f;
	}

	/** Pages are rebuilt on notifyDataSetChanged (e.g. effects shown or hidden by the settings) */
	@Override
	public int getItemPosition(@NonNull Object object) {
		return POSITION_NONE;
	}

	public String getShortcutGroupAnalyticsLabel(int position) {
		return groups[position].getAnalyticsLabel();
	}

	public static class GroupFragment extends Fragment {
		static final String ARG_GROUP = "group";

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			// Views are created in the editor activity's context, taken from the application, not
			// in the fragment's own context.
			TEEditorActivity a = TEApplication.getEditor();
			ShortcutGroup group = (ShortcutGroup) requireArguments().getSerializable(ARG_GROUP);
			LinearLayout row = new LinearLayout(a);
			for (Tool.Info<?> info : group.getInfos()) {
				// Filter tool infos get a thumbnail shortcut; every other info gets a plain icon
				// button.
				row.addView(info instanceof FilterTool.Info ? FilterShortcut.createView(a, (FilterTool.Info<?>) info) : _createToolView(a, info));
			}
			HorizontalScrollView scroll = new HorizontalScrollView(a);
			scroll.addView(row);
			return scroll;
		}

		/** An icon and title; a tap opens the tool on the selected layer (none: the canvas) */
		@NonNull
		private static View _createToolView(@NonNull final TEEditorActivity a, @NonNull final Tool.Info<?> info) {
			LinearLayout item = new LinearLayout(a);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER);
			// Tool buttons take the same size as the filter thumbnails, so both kinds line up in
			// one row.
			int w = FilterShortcut.pose.getMaxWidth(), h = FilterShortcut.pose.getMaxHeight();
			item.setLayoutParams(new ViewGroup.LayoutParams(w, h));
			ImageView iv = new ImageView(a);
			iv.setImageDrawable(a.getDrawable(info.getIconRes(), R.attr.drawableTint));
			item.addView(iv);
			TextView tv = new TextView(a);
			tv.setText(info.getTitleRes());
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTextSize(10);
			item.addView(tv);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no selected tab the tap does nothing. Otherwise the tool opens on that
					// tab's document inside interactHandled.
					final TEApplicationTab tab = a.getSelectedTab();
					if (tab != null)
						tab.interactHandled(new Runnable() {
							@Override
							public void run() {
								info.open(tab.getDocument());
							}
						});
				}
			});
			return item;
		}
	}
}
