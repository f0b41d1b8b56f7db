/*
 * Builds the bottom bar of shortcut groups: a row of group tabs above a ViewPager that holds one
 * shortcut list per group, kept in step both ways. Tapping a tab pages the pager, and paging
 * selects the matching tab. _recreateBottomView inflates and attaches the bar before
 * setupShortcuts wires it, and _removeBottomViews detaches it and drops the pager and adapter. All
 * view fields are transient, so they are null between removal and the next recreation. When the
 * editor is not in advanced mode, tool groups are placed before the filter groups and the pager
 * opens on the first filter group.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.FiltersTool;
import com.solvelin.TextureEditor.tools.shortcuts.ShortcutGroup;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcuts;
import com.solvelin.TextureEditor.tools.shortcuts.ShortcutsListAdapter;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.helpers.Arr;

public abstract class ShortcutsTool extends Tool<Layer, Tool.Info<Layer>> {
    
    /********* Class *********/
    
    private static final long serialVersionUID = 4113247933557526182L;
    
    /********* Properties *********/
    
    private transient View shortcutsBar;
    
    /**
     * Set in setupShortcuts from the inflated bar and cleared on removal.
     */
    private transient ViewPager shortcutsView;
    
    /**
     * Created together with shortcutsView, so the two are null or non-null together.
     */
    private transient ShortcutsListAdapter shortcutsAdapter;
    
    /********* Code *********/
    
    protected ShortcutsTool(@NonNull Info<Layer> info) {
        super(info);
    }
    
    /*************************** Tool overrides ***************************/
    
    @Override
    protected void _recreateBottomView() {
        final TEEditorActivity a = TEApplication.getEditor();
        
        // Inflated unattached and then added, so a second shortcuts tool gets its own bar.
        shortcutsBar = a.getLayoutInflater().inflate(R.layout.shortcuts_bar, a.getBottomContainer(), false);
        a.getBottomContainer().addView(shortcutsBar);
        
        // This must follow the inflation, because setupShortcuts looks up its views inside
        // shortcutsBar.
        setupShortcuts();
    }
    
    @Override
    protected void _removeBottomViews() {
        // The guard lets removal run even when no bar was built.
        if (shortcutsBar != null) {
            TEApplication.getEditor().getBottomContainer().removeView(shortcutsBar);
            shortcutsBar = null;
        }
        
        // Detach the adapter before dropping the pager
        if (shortcutsView != null) {
            shortcutsView.setAdapter(null);
            shortcutsView = null;
        }
        shortcutsAdapter = null;
    }
    
    
    private void setupShortcuts() {
        final TEEditorActivity a = TEApplication.getEditor();
        
        shortcutsView = shortcutsBar.findViewById(R.id.shortcuts);
        
        final TabsView shortcutGroupsView = shortcutsBar.findViewById(R.id.shortcut_groups);
        shortcutGroupsView.setUseSeparators(false);
        ShortcutGroup[] groups = Shortcuts.FILTERS_GROUPS;
        // If TOOLS_GROUP holds 2 groups, the list becomes tools then filters, and startPage 2
        // opens the first filter group.
        int startPage = 0;
        if (!a.isAdvanced()) {
            groups = Arr.concat(Shortcuts.TOOLS_GROUP, groups);
            startPage = Shortcuts.TOOLS_GROUP.length;
        }
        for (final ShortcutGroup scg : groups) {
            TabButton group = new TabButton(a, scg.getTitle(a));
            group.setCustomPadding(new int[] {a.px(2), a.px(8), 0, 0});
            group.setIcon(a.getDrawable(scg.getIconResId(), R.attr.drawableTint));
            group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs are added in the same order as the groups given to the adapter, so a
                    // tab's index is also its page index.
                    shortcutsView.setCurrentItem(shortcutGroupsView.indexOfTab(v));
                }
            });
            shortcutGroupsView.addTab(group);
        }
        
        FragmentManager sfm = a.getSupportFragmentManager();
        shortcutsAdapter = new ShortcutsListAdapter(sfm, groups);
        shortcutsView.setAdapter(shortcutsAdapter);
        
        shortcutsView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {
                // Stop preset preview if active
                TEEditorActivity a = TEApplication.getEditor();
                // Any preset preview shown in the bar is stopped before a page change so that it
                // doesn't remain visible over another group.
                if (shortcutsBar.findViewById(R.id.presets_bar).getVisibility() == View.VISIBLE)
                    FiltersTool.stopPresetPreview();
                
                shortcutGroupsView.selectTab(position);
    
                // Refresh ThumbsManager thumbs
                ThumbsManager.notifyChanges();
                // The analytics event is sent only for positions past the length of TOOLS_GROUP,
                // using the adapter's label for that same position.
                if (position > Shortcuts.TOOLS_GROUP.length - 1) {
                    ShortcutsListAdapter adapter = shortcutsAdapter;
                    int realPosition = position;
                    String label = adapter.getShortcutGroupAnalyticsLabel(realPosition);
                    TEA.sendFilterCategoryEvent(label);
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The start page is set after the listener is registered.
        shortcutsView.setCurrentItem(startPage);
        
        // The close button of the presets bar ends the preview directly.
        shortcutsBar.findViewById(R.id.presets_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiltersTool.stopPresetPreview();
            }
        });
    }
    
    protected void notifyShortcutsUpdate() {
        // Checking the bar is enough, because the adapter and pager are only set after it, in
        // setupShortcuts.
        if (shortcutsBar != null)  {
            shortcutsAdapter.notifyDataSetChanged();
            shortcutsView.invalidate();
        }
    }
    
}
