package com.zalvotec.BitmapEditor;

import android.content.ContentValues;
import android.content.Context;
import androidx.core.util.Pools;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogExitConfirmationFragment;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

    public RelativeLayout body;

    static public class ProgressStep {
        /**
         * The pool keeps at most 20 idle steps; a step released while the pool is full is dropped.
         * Releasing the same step twice while it is still pooled throws IllegalStateException.
         */
        static private Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<>(20);

        /**
         * Reuses a pooled step when there is one. It resets label, maxProgress and the cancelled
         * flag. A caller must not keep using a step after calling recycle, because obtain may hand
         * it out again.
         */
        static public ProgressStep obtain(String label, int max_progress) {
            ProgressStep instance = pool.acquire();
            if(instance == null) {
                instance = new ProgressStep();
            }
            instance.label = label;
            instance.maxProgress = max_progress;
            instance.cancelled = false;
            return instance;
        }

        public String label;
        public int maxProgress;
        public int progress;
        /**
         * Volatile so a cancel flag set on one thread is seen by a thread polling isCancelled.
         */
        protected volatile boolean cancelled;
        public void markAsCancelled() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void recycle() {
            pool.release(this);
        }

        @Override
        public String toString() {
            // Uses a fixed locale so the numbers format the same way whatever the device language
            // is.
            return String.format(Locale.ENGLISH, "{StatusStep \"%s\" %d/%d%s}", label, progress, maxProgress, cancelled ? " CANCELLED" : "");
        }
    }

    /**
     * Add effects button on top toolbar
     */
    protected void addEffectsOptionsMenuItem(Menu menu) {
        mnuEffectsOptions = menu.add(t(R.string.Options));
        mnuEffectsOptions.setIcon(themeDrw(R.drawable.ic_tune_black_24dp, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mnuEffectsOptions, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuEffectsOptions.setCheckable(true);
        mnuEffectsOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    // Options only opens a filter when none is open yet. It needs a filter already
                    // selected and alerts otherwise.
                    if (chosen_details_filter_id == -1) {
                        if (selected_filter_id == -1) {
                            msg(t(R.string.alert_select_desired_effect));
                        } else {
                            setChosenFilter(selected_filter_id, true);
                        }
                    }
                    logOptionsMenuSelected("Options");
                }
                // Returns false so the click is not consumed and normal menu handling still runs.
                return false;
            }
        });
    }

    public MenuItem mnuEffectsPreview;

    /**
     * Add effects preview button
     */
    protected void addEffectsPreviewMenuItem(Menu menu) {
        mnuEffectsPreview = menu.add(t(R.string.Preview));
        mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mnuEffectsPreview, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuEffectsPreview.setCheckable(true);
        mnuEffectsPreview.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    // Preview needs either an open filter or a selected one.
                    if (chosen_details_filter_id == -1 && selected_filter_id == -1) {
                        msg(t(R.string.alert_select_desired_effect));
                    } else {
                        _toggleEffectsPreview(!effects_preview);
                        // Redraws at once so the toggle is visible.
                        getCurTab().refreshFast();
                    }
                    logOptionsMenuSelected("Preview");
                }
                return false;
            }
        });
        // Syncs the new item's icon and checked state with the current preview flag.
        _toggleEffectsPreview(effects_preview);
    }

    /**
     * Add Center image on top toolbar - empty
     */
    protected void addCenterMenuItem(Menu menu) {
    }

    /**
     * Add Save button on top toolbar
     */
    protected void addSaveMenuItem(Menu menu) {
        MenuItem mi = menu.add(t(R.string.Save));
        mi.setIcon(themeDrw(R.drawable.ic_save_black_24dp, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    logOptionsMenuSelected("Save");
                    ArrayList<AbstractCommand> commands = new ArrayList<>();
                    // Only the selected action buttons are saved; each button's tag holds its
                    // AbstractCommand.
                    for (int i = 0; i < actions.getTabCount(); i++) {
                        View btn = actions.getTabAt(i);
                        if (btn.isSelected()) {
                            AbstractCommand command = (AbstractCommand) btn.getTag();
                            commands.add(command);
                        }
                    }
                    if (commands.size() > 0) {
                        ContentValues cv = new ContentValues();
                        // The name is numbered by the current saved-actions count. With 3 saved
                        // actions it becomes "Action 3".
                        cv.put("name", t(R.string.Action) + " " + saved_actions.getTabCount());
                        // The action row is inserted first, because each command row is stored
                        // under the returned action_id.
                        long action_id = db.insert("actions", cv);
                        for (AbstractCommand command : commands) {
                            saveCommandToAction(action_id, command);
                        }
                        msg(t(R.string.New_action_has_been_saved));
                        refresh_saved_actions();
                    } else {
                        msg(t(R.string.alert_select_actions_to_save));
                    }
                }
                return false;
            }
        });
    }

    protected SubMenu addOverflowMenuItem(Menu menu) {
        SubMenu menu_overflow = menu.addSubMenu(R.string.Options);
        menu_overflow.getItem().setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha); // hardcoded, not themed
        MenuItemCompat.setShowAsAction(menu_overflow.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return menu_overflow;
    }

    /**
     * Save button plus an overflow menu holding the reset item
     */
    protected void buildActionsToolTopMenu(Menu menu) {
        addSaveMenuItem(menu);
        SubMenu menu_overflow = addOverflowMenuItem(menu);
        addResetMenuItem(menu_overflow);
    }

    /**
     * Options button
     * - toggles visibility of more options
     */
    protected MenuItem mnu_show_more;

    protected void addOptionsMenuItem(Menu menu, boolean on) {
        MenuItem mi = menu.add(t(R.string.Options));
        mi.setIcon(themeToggle(R.drawable.ic_tune_black_24dp, R.drawable.ic_tune_off_black_24dp, on, R.attr.drawableTintMenuDropdown));
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_NEVER);
        mi.setCheckable(true);
        mi.setChecked(on);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                logOptionsMenuSelected("Options");
                // Visibility is kept per tool type, so this toggles the current tool only.
                setMoreOptionsVisibility(curAType, !getMoreOptionsVisibility(curAType));
                return false;
            }
        });
        mnu_show_more = mi;
    }

    protected MenuItem miOptionsReset;

    protected void addResetMenuItem(Menu menu) {
        miOptionsReset = menu.add(t(R.string.Reset));
        miOptionsReset.setIcon(themeDrw(R.drawable.ic_backspace_black_24dp, R.attr.drawableTintMenuDropdown));
        MenuItemCompat.setShowAsAction(miOptionsReset, MenuItem.SHOW_AS_ACTION_NEVER);
        miOptionsReset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                // Resets the options of the current tool from the options menu.
                doAction(ToolAction.ResetOptions, curAType, MenuType.OptionsMenu);
                return false;
            }
        });
    }


    public enum Screen {Editor, Browser}

    ;

    public enum ToolType {LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize}

    ;

    public enum ToolAction {OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions}

    ;

    public enum MenuType {MainMenu, LayerMenu, OptionsMenu}

    ;

    public ToolType curAType = null;
    protected Screen curScreen = Screen.Editor;
    protected SQLoh db = null;

    protected String browser_mode = "";
    protected boolean browserLoadingFile = false;

    protected BeBrowser beBrowser;

    protected LinearLayout browser;

    protected ProgressManager progressManager;

    boolean browser_newProject = true;

    String browser_lastUrl = null;

    String dlg_info_message = "";
    String dlg_info_title = "";

    boolean isTransformToolType(ToolType type) {
        return type == ToolType.Transform || type == ToolType.Rotate || type == ToolType.Resize || type == ToolType.Flip;
    }

    boolean isSelectionToolType(ToolType type) {
        return type == ToolType.Crop || type == ToolType.Select;
    }

    /**
     * Run either positiveAction if no change information could be lost, or display the safe changes dialog with positiveAction as confirmation button
     */
    public void safelyThemeRestartApp(Runnable positiveAction) {
        // Runs at once when no unsaved change could be lost. Otherwise the action runs only after
        // the user confirms in the dialog.
        if (allProjectsAreSaved()) {
            positiveAction.run();
        } else {
            new DialogExitConfirmationFragment()
                    .setPositiveAction(positiveAction)
                    .show(((BEActivity) activity).getSupportFragmentManager(), null);
        }
    }

    public boolean effects_preview;

    public void _initApplyButton(Menu menu) {
        // No apply button is added for the Stickers tool.
        if (curAType != ToolType.Stickers) { // no apply button for stickers
            MenuItem mnuApply = menu.add(R.string.Apply);
            mnuApply.setIcon(themeDrw(R.drawable.ic_check_circle_black_24dp, R.attr.drawableTintAccent));
            MenuItemCompat.setShowAsAction(mnuApply, MenuItem.SHOW_AS_ACTION_ALWAYS);
            mnuApply.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    // Applies the current tool by running the action mode's done handlers.
                    actionModeCompat.triggerOnDoneEvents();
                    return false;
                }
            });
        }
    }

    protected void initBrowserView() {
        // Inflates into body before the lookups below, which find the new views.
        LayoutInflater.from(activity).inflate(R.layout.browser, body);
        browser = (LinearLayout) findViewById(R.id.browser);
        beBrowser = (BeBrowser) this.findViewById(R.id.browser_bb);
        // Hidden until showBrowser makes it visible.
        browser.setVisibility(View.GONE);
        D.w("app.settLightTheme=" + app.settLightTheme);
        beBrowser.setActionModeCompat(actionModeCompat, !app.settLightTheme);
        beBrowser.setEvents(new BeBrowser.Events() {
            // Holds the most recent step started; a new start replaces it.
            ProgressStep progressStep;

            @Override
            public void onStartProgress(String stepLabel, int stepMaxProgress) {
                progressStep = ProgressStep.obtain(stepLabel, stepMaxProgress);
                progressManager.addStep(progressStep);
            }

            @Override
            public void onProgress(int newProgress) {
                // Progress reported before any step has started is ignored.
                if (progressStep != null) {
                    progressManager.updateStep(progressStep, newProgress);
                }
            }

            @Override
            public void onEndProgress() {
                progressManager.endStep(progressStep);
            }
        });
        beBrowser.setOnUrlChangedListener(new BeBrowser.OnUrlChangedListener() {
            @Override
            public void onUrlChanged(String url) {
                D.w("url=" + url);
                // save last url.
                browser_lastUrl = url;
            }
        });
    }

    protected void showBrowser(boolean newProject, String startingUrl) {
        browser_newProject = newProject;
        // Hides the other screens first so only the browser remains shown.
        hideAll();
        browser.setVisibility(View.VISIBLE);
        curScreen = Screen.Browser;
        updateMainMenuGroup();
        assignBackKey(true);
        beBrowser.setText(startingUrl);
        // Stops any running progress display when switching to the browser.
        progressManager.interrupt();
    }

    boolean isBrowserMode() {
        return curScreen == Screen.Browser;
    }

    protected void clearBrowser() {
        beBrowser.clear();
        // Clearing the browser also stops its running progress display.
        progressManager.interrupt();
    }

    protected void loadLayerFromUrl(String url, final boolean newProject) {
        D.w("browserLoadingFile=" + browserLoadingFile);
        D.w("newProject=" + newProject);
        D.w("noNewActionAllowed()=" + noNewActionAllowed());
        // A new project may load even while other actions are blocked. Otherwise loading needs no
        // action in progress.
        if (newProject || !noNewActionAllowed()) {
            // Only one file load at a time; the flag is cleared in the completion callback.
            if (browserLoadingFile) {
                msg("File is stil opening. Please wait");
            } else {
                String name = t(R.string.Untitled);
                // Keeps only the part after the last "/", if any.
                int p = name.lastIndexOf("/");
                if (p > -1) {
                    name = name.substring(p + 1);
                }
                // Captured before addDoc switches tabs, so a failed load can switch back.
                final BEDocument lastActiveDoc = getCurTab();
                if (newProject) {
                    setCurTab(addDoc(name, null, false));
                    getCurTab().resetTool();
                }
                browserLoadingFile = true; // prevent loading another file.
                D.w("calling addLayerFromFileAsync=" + url);
                // browser_mode "frame" loads the file as a frame.
                getCurTab().addLayerFromFile(url, newProject, browser_mode.equals("frame"), name, new BEAction() {
                    @Override
                    public void run(Object[] params) {
                        // Cleared first so another load is allowed whether this one succeeded or
                        // failed.
                        browserLoadingFile = false;
                        // params[0] is the Boolean success result of the load.
                        boolean success = (Boolean) params[0];
                        D.w("success=" + success);
                        if (success) {
                            doAction(ToolAction.CloseOptionsCancel, ToolType.Browser, null);
                            show_main_toolbars();
                            showDoc(true);
                            getCurTab().resetTool();
                            browser_mode = "";
                        } else {
                            dlg_info_title = t(R.string.Attention);
                            dlg_info_message = t(R.string.alert_browser_invalid_address) + "\n\n" + t(R.string.alert_browser_help_google);
                            showDialogFragment(3, "dlg info title", "dlg info");
                            // revert to last active doc
                            setCurTab(lastActiveDoc);
                        }
                    }
                });
            }
        }
    }

    /**
     * Detaches background drawable callbacks and removes child views, recursively
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView does not support removeAllViews and throws, so its children are left in
        // place. Children are unbound before their parent removes them.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));

            }
            ((ViewGroup) view).removeAllViews();
        }

    }

    /****************************
     * Replace $1 with arguments
     *****************************/
    public String t(int resource, String... replacements) {
        // Resolves against the fragment's own ct context.
        return t(ct, resource, replacements);
    }

    public String t(Context ct, int resource, String... replacements) {
        return t(ct.getResources().getString(resource), replacements);
    }

    /**
     * Replaces "$1", "$2", … in order with the matching argument. For example, "Saved $1 of $2"
     * with ("3", "5") gives "Saved 3 of 5". With no arguments the string is returned unchanged.
     */
    public String t(String str, String... replacements) {
        if (replacements.length > 0) {
            for (int i = 0; i < replacements.length; i++) {
                String patern = "$" + (i + 1);
                str = str.replace(patern, replacements[i]);
            }
        }
        return str;
    }

    /**
     * Throws BEFragmentRecycledError when exiting or when activity == null
     */
    public int pxFromDp(final float dp) {
        // Throws instead of returning a value when no activity context is available.
        if (exiting || activity == null) {
            throw new BEFragmentRecycledError();
        }
        return AH.pxFromDp(activity, dp);
    }

    protected boolean isBottomBarAlwaysVisible() {
        // By default the bottom bar follows the effects bar, which is always visible here.
        return isEffectsBarAlwaysVisible();
    }


    protected boolean isEffectsBarAlwaysVisible() {
        return true;
    }

    protected TabsView<?> effects_list_cat;
    protected int filterCategoriesStartId;

    protected int getFilterCategoriesStartId() {
        return filterCategoriesStartId;
    }

    // INIT FILTERS CATEGORIES AND CONTENT
    //----------------------------------
    public Filter.FilterCategory[] getFilterCategories() {
        // Side effect: sets filterCategoriesStartId to the number of extra categories. The
        // display-id mapping in populateDisplayedCategory depends on it, so call this first. For
        // example, 2 extra and 5 real categories give an array of 7, with the real categories at
        // 2..6.
        Filter.FilterCategory[] realCategs = Filter.getCategories(activity);
        Filter.FilterCategory[] extraCategs = getExtraFilterCategories();
        filterCategoriesStartId = extraCategs.length;
        Filter.FilterCategory[] display = new Filter.FilterCategory[realCategs.length + filterCategoriesStartId];
        int i;
        for (i = 0; i < extraCategs.length; i++) {
            display[i] = extraCategs[i];
        }
        for (i = 0; i < realCategs.length; i++) {
            display[filterCategoriesStartId + i] = realCategs[i];
        }
        return display;
    }

    public Filter.FilterCategory[] getExtraFilterCategories() {
        return new Filter.FilterCategory[0];
    }

    protected void initExtraFiltersCategories() {
    }

    protected void initFiltersCategories() {
        // The flag is set before any work, so the tabs are added at most once even if a call below
        // re-enters.
        if (!filters_initilised) {
            filters_initilised = true;
            // Runs before the real category tabs are added.
            initExtraFiltersCategories();
            Filter.FilterCategory[] catNames = Filter.getCategories(activity);

            for (int i = 0; i < catNames.length; i++) {
                // Each tab captures the real category index (0-based, without the extra-category
                // offset).
                final int id = i;
                _addFilterCategoryTab(catNames[i].title, catNames[i].iconResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFiltersCategory(id, false);
                    }
                });
            }

        }
    }

    protected void _addFilterCategoryTab(String title, int iconResId, View.OnClickListener onClick) {
        // A null title shows the icon without a label.
        TabButton btn = new TabButton(activity, !showBottomMenuNames() ? null : title);
        // pxFromDp throws BEFragmentRecycledError once the fragment is exiting or detached.
        btn.setCustomPadding(new int[]{pxFromDp(2), pxFromDp(8), 0, 0});
        btn.setIcon(((BEActivity) activity).getDrawable(iconResId, R.attr.drawableTint));
        btn.setOnClickListener(onClick);
        effects_list_cat.addTab(btn);
    }

    public void populateDisplayedCategory(int categoryDisplayedId) {
        D.w("categoryDisplayedId=" + categoryDisplayedId);
        // Converts a display index back to a real category index. With a start id of 2, display 1
        // becomes -1 (tool buttons) and display 3 becomes real filter category 1.
        populateCategory(categoryDisplayedId - filterCategoriesStartId, true);
    }

    protected void populateCategory(int categoryId, boolean refreshFilters) {
        D.w("categoryId=" + categoryId);
        // Negative ids are the extra, non-filter categories placed before the real ones.
        if (categoryId < 0) {
            populateCategoryToolsButtons(categoryId, refreshFilters);
        } else { // filters
            populateCategoryFiltersButtons(categoryId);
        }
    }

    // SAVE and APPLY ACTION
    //----------------------------------------------------
    protected TabsView<?> actions;
    protected TabsView<?> saved_actions;

    /*****************************
     * Global variables
     **************************/

    public int selected_filter_id = -1;
    /**
     * -1 means no filter's details are open.
     */
    public int chosen_details_filter_id = -1; // filter selected
    protected boolean filters_initilised = false;
    public boolean settLightTheme = true;

    protected MenuItem mnuEffectsOptions;
}
