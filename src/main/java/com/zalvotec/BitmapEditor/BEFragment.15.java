package com.zalvotec.BitmapEditor;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Num;
import com.zalvotec.helpers.Str;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base fragment of the editor, holding filter selection, progress state, error reporting
 * and the options menu; it also listens to seek bars.
 */
public abstract class BEFragment
        extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Prefix stripped from tool class names in error reports.
     */
    public static String packagePrefix = "com.zalvotec.BitmapEditor.";

    public ArrayList<Filter> allFilters;

    public MenuItem mnuMainRedo, mnuMainSave;
    public MenuItem mnuEffectsPreview;
    protected MenuItem mnuEffectsOptions;
    protected MenuItem miOptionsReset;

    /**
     * {@link CheckMenu} representation of the effects preview toggle
     */
    public CheckMenu effectsPreviewMnu;

    AssetManager am;

    protected ProgressManager progressManager;

    public FiltersTool toolFilters;

    /**
     * Id of the selected filter and of its selected preset, or -1 when none
     */
    public int selected_filter_id = -1, selected_filter_preset_id = -1;

    /**
     * Id of the filter whose options are shown, or -1 when none
     */
    public int chosen_details_filter_id = -1;

    public boolean settLightTheme = true, settDarkActionBarTheme = true;
    public boolean effects_preview;

    protected LinearLayout footerBottom;

    /**
     * volatile, so a change made on one thread is seen by the others.
     */
    protected volatile boolean isInLongProgress;

    protected Toast lastMsg;

    public ToolType curAType = null;

    /**
     * Trim levels and low memory times are only read when building the text of an out-of-memory
     * error.
     */
    public List<Integer> __lastOnTrimMemoryLevels = new ArrayList<Integer>();
    /**
     * Times are System.nanoTime() values, as getExceptionInfo subtracts them from it; -1 means not
     * recorded yet.
     */
    public long __lastOnLowMemoryTime = -1, __lastMemoryTrimmed = -1, __memoryTrims = 0;

    protected MenuItem mnuShowLayers = null;


    /**
     * Reads the current values of the chosen filter into v (empty strings past the filter's properties)
     * and tells whether any of them differs from the defaults of the selected preset
     */
    protected boolean _readChosenFilterProps(final Object[] v) {
        // chosen_details_filter_id must point at a filter in allFilters, so this may only run
        // while the options of a filter are shown; -1 makes get() throw.
        final Filter filter = allFilters.get(chosen_details_filter_id);
        final FilterProperty[] props = filter.properties;

        // current props, and default props of selected preset to compare having changes
        boolean hasAnyNonDefaultValues = false;
        final Object[] newValues = toolFilters.getValues();
        // Both v and the values from toolFilters must hold at least 17 entries, because all 17
        // slots are always written, and slots past the filter's properties get an empty string.
        for (int i = 0; i < 17; ++i) {
            if (i < props.length) {
                final Object newValue = newValues[i];    // might be a value object with different type than the properties
                final FilterProperty prop = props[i];
                final String def = filter.getPresetParamAsString(selected_filter_preset_id, i);

                boolean isNonDefaultValue;
                if (prop.type == FilterProperty.Type.BOOL) {
                    // Unboxing a value of any other type than Boolean throws ClassCastException,
                    // so the tool's value must match the property type here.
                    final boolean value = (boolean) newValue;
                    v[i] = value;
                    // A boolean differs when exactly one of the current value and the truthiness
                    // of the preset default string is true.
                    isNonDefaultValue = value ^ FilterProperty.isTruthy(def);
                } else if (prop.type == FilterProperty.Type.COLOR) {
                    v[i] = (int) newValue;
                    // The preset default of a color is parsed as a decimal int; a default string
                    // that isn't one throws NumberFormatException.
                    isNonDefaultValue = (int) v[i] != Integer.parseInt(def);
                } else if (prop.type == FilterProperty.Type.LIST) {
                    v[i] = (int) newValue;
                    isNonDefaultValue = (int) v[i] != (int) prop.min;        // default list value is taken as min
                } else {
                    v[i] = (float) newValue;
                    // Floats count as default within a tolerance of 0.0001, so 0.50005 against a
                    // default of "0.5" is unchanged, while 0.5002 counts as changed.
                    isNonDefaultValue = Math.abs((float) v[i] - Float.parseFloat(def)) > 0.0001f;
                }

                if (isNonDefaultValue) hasAnyNonDefaultValues = true;
            } else v[i] = "";
        }
        return hasAnyNonDefaultValues;
    }


    /**
     * Converts the string values in v to the types of the selected filter's properties
     */
    protected void castChosenFilterProps(Object[] v) {
        // Property types come from the selected filter, not from the filter whose options are
        // shown, so v has to have been filled for the selected filter.
        final Filter filter = allFilters.get(selected_filter_id);
        final FilterProperty[] props = filter.properties;

        for (int i = 0; i < 17; ++i) {
            if (i < props.length) {
                final FilterProperty prop = props[i];
                if (!(v[i] instanceof String)) continue;        // already typed, not changed

                final String newValue = (String) v[i];

                if (prop.type == FilterProperty.Type.BOOL) {
                    // Only "true", in any case, becomes true; every other string becomes false.
                    v[i] = Boolean.parseBoolean(newValue);
                } else if (prop.type == FilterProperty.Type.COLOR) {
                    v[i] = Integer.parseInt(newValue);
                } else if (prop.type == FilterProperty.Type.LIST) {
                    v[i] = Integer.parseInt(newValue);
                } else {
                    v[i] = Float.parseFloat(newValue);
                }
            } else v[i] = null;
        }
    }

    /**
     * Applies new filter zoom & view rect, based on filter type
     */
    protected void applyFilterZoom(final Filter filter) {
        if (filter.type == 2)											// if filter works inside of selection rect
        {
            if (getCurTab().hasSelectedLayer()) {
                final RectF cDstBounds = Geom.intersect(getCurTab().getSelectionRect(), getCurTab().getPainter().getCanvasRectF());    // find intersection of active layer+selection rect, on canvas
                // The view is moved to the center of the intersection only when its current point
                // lies outside it, so a view already inside keeps its position.
                if (!cDstBounds.contains(getCurTab().getPainter().getViewX(), getCurTab().getPainter().getViewY()))                // if we're not already at intersection rect
                {
                    getCurTab().getPainter().setView(cDstBounds.centerX(), cDstBounds.centerY());
                }
            }
            // The zoom is reset to 1 even when no layer is selected.
            getCurTab().getPainter().setViewZoom(1f);
        } else if (filter.type == 3)                // zoom to selection
        {
            getCurTab().zoomToFitSelection(true, false, true);
        }
    }

    protected void _updateEffectsOptionsMenuItems() {
        if (mnuEffectsOptions != null)
            mnuEffectsOptions.setVisible(chosen_details_filter_id == -1 && selected_filter_id != -1);        // item 'Effect options' is visible when an effect is selected and its options are not shown

        if (mnuEffectsPreview != null)
            mnuEffectsPreview.setVisible(chosen_details_filter_id != -1 || selected_filter_id != -1);        // item 'Preview' is visible when an effect is selected or its options are shown
        if (miOptionsReset != null)
            miOptionsReset.setVisible(chosen_details_filter_id != -1);                    // item 'Reset' is visible when the options of an effect are shown
    }

    public void _toggleEffectsPreview(final boolean on) {
        effects_preview = on;
        if (mnuEffectsPreview != null) {
            // The item's checked state is the inverse of effects_preview, while the icon and
            // effectsPreviewMnu follow effects_preview directly.
            mnuEffectsPreview.setChecked(!effects_preview);
            mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
        }
        if (effectsPreviewMnu != null) effectsPreviewMnu.setChecked(activity, effects_preview);
    }

    protected String getSplashAdCode() {
        // Subclasses that show splash ads must override this; the base version always throws.
        throw new Error("Splash ad code method should be overridden");
    }

    protected void _updateAdLayout() {
        // The footer is shown only when ads are on and the ad type is "banner".
        final boolean isVisibleFooterBottom = (((BEApplication) app).settShowAds && ((BEApplication) app).settAdType.equals("banner"));
        footerBottom.setVisibility(!isVisibleFooterBottom ? View.GONE : View.VISIBLE);
    }

    public boolean isInProgress() {
        // This depends only on pending progress steps, not on isInLongProgress.
        return progressManager.hasSteps();
    }

    public void onStartLongProgress() {
        D.printCallers();
        isInLongProgress = true;
    }

    public void onEndLongProgress() {
        isInLongProgress = false;
    }

    /**
     * Interrupts the current progress, if any, and ends a long progress
     */
    protected void interruptCurrentProgress() {
        if (progressManager.hasSteps()) {
            progressManager.interrupt();
        }
        // onEndLongProgress is called only while a long progress is flagged, so ending twice has
        // no effect here.
        if (isInLongProgress) onEndLongProgress();
    }

    /**
     * Loads values from the settings into the respective fields
     */
    public void _loadSettings() {
        // The two-argument overload does nothing here, so subclasses supply the main loading;
        // hiding advanced effects defaults to true.
        _loadSettings(false, null);

        ((BEApplication) app).settHideAdvancedEffects = getSettings().getBoolean("sett_hideadvancedeffects", true);
    }

    public void _loadSettings(final boolean isMainActivity, final Integer startsWithoutAdsInitialOverride) {
    }

    protected void applySettings() {
    }

    public int getMaxHistoryEntries() {
        int maxHistoryEntries;
        try {
            maxHistoryEntries = Integer.parseInt(((BEApplication) app).settHistoryEntries);
        } catch (final NumberFormatException e) {
            // A setting that isn't a decimal int, including null, falls back to 20 entries.
            maxHistoryEntries = 20;
        }
        return maxHistoryEntries;
    }

    protected void saveSetting(final String key, final int value) {
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(key, value);
        // commit() writes synchronously on the calling thread, and its result is ignored.
        editor.commit();
    }

    protected void saveSetting(final String key, final boolean value) {
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected void saveSetting(final String key, final String value) {
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public SharedPreferences getSettings() {
        return ((BEActivity) activity).getSettings();
    }


    /******************************************** THEME ******************************************************/

    protected Drawable themeToggle(final int resIdOn, final int resIdOff, final boolean isOn) {
        return themeToggle(resIdOn, resIdOff, isOn, R.attr.drawableTint);
    }

    protected Drawable themeToggle(final int resIdOn, final int resIdOff, final boolean isOn, final int attrTint) {
        return ((BEActivity) activity).getDrawable(!isOn ? resIdOff : resIdOn, attrTint);
    }

    protected Drawable themeDrw(final int resId, final int attrTint) {
        return ((BEActivity) activity).getDrawable(resId, attrTint);
    }

////////////////////////////////////////////// UTILITY /////////////////////////////////////

    /**
     * Shows a (fading out) info message
     */
    public void msg(final String message) {
        msg(message, false);
    }

    /**
     * Toasts are made and shown on the UI thread; with instant set and an earlier toast present,
     * that toast's text is replaced and shown again instead of queueing a new one.
     */
    public void msg(final String message, final boolean instant) {
        D.w("message=" + message);
        if (activity != null)
            ((BEActivity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instant && lastMsg != null) {
                        if (lastMsg != null) {
                            lastMsg.setText(message);
                            lastMsg.show();
                        }
                    } else {
                        lastMsg = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        lastMsg.show();
                    }
                }
            });
    }

    public void msgCancelled() {
        msg("Operation cancelled", true);
    }

    /**
     * Builds and shows a dialog with an OK button to just dismiss it
     */
    public void dialog(final String message, final String title) {
        DialogInfo.show(activity, message, title, t(R.string.Ok));
    }

    public void dialogNotEnoughMemory() {
        dialog("There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.", "Out of RAM memory");
    }

    public void dialogNotEnoughSpace() {
        dialog("There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.", "Out of device memory");
    }

    /**
     * Informs the user about interruptions, lack of memory and I/O errors
     *
     * @return true if the error was a known one and the user was informed
     */
    public boolean informIfKnownError(final Throwable e) {
        // Errors are classified by their root cause, so a wrapped error is handled like the error
        // it wraps; any IOException root is presented as lack of storage space.
        final Throwable re = F.getRootError(e);
        if (re instanceof BEProgressInterruptedError) msgCancelled();
        else if (re instanceof OutOfMemoryError) dialogNotEnoughMemory();
        else if (re instanceof IOException) dialogNotEnoughSpace();
        else return false;
        return true;
    }

    @Override
    public void handleProcessError(final Throwable e) {
        handleProcessError(e, null);
    }

    /**
     * Reports the error, unless it's an interruption without extra info, then informs the user about it
     */
    protected void handleProcessError(final Throwable e, final String xtraInfo) {
        // An interruption is still reported when extra info comes with it.
        if (e instanceof BEProgressInterruptedError && xtraInfo == null) {
            // an interruption without extra info is not reported
        } else {
            final String ec = getExceptionInfo(e, xtraInfo, true);

            // Analytics is started on demand when its state is still unknown, before the exception
            // is sent.
            if (A.isOn() == null) A.activityStart(activity);                                    // init A

            // The timestamp uses an English locale so the format is the same on every device.
            final String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
            A.updateScreenSuffix("exception", "   [error] " + ec + " @" + dt);
            A.sendException(ec, false);
        }

        // While exiting, the user is not shown any message or dialog.
        if (exiting) {
            // nothing is shown while exiting
        } else {
            if (!informIfKnownError(e)) {
                D.e("--- USER ERROR: " + e + "[st=" + e.getStackTrace().length + "] ---, trace=" + ErrorDescriptor.getTrace());
                if (e != null) e.printStackTrace();

                final Throwable re = F.getRootError(e);
                if (re instanceof IOException) msg("Error: " + e.getMessage());
                else {                   // any other error
                    showErrorDialog(e);
                }
            }

            // on the main UI thread, pending progress steps are cleaned up
            if (progressManager.hasSteps() && Looper.myLooper() == Looper.getMainLooper())
                progressManager.interrupt();        // there is no strict rule that `progressManager.start()` was called, but if there are steps, they need to be cleaned
        }
    }

    protected boolean isErrorDialogShown = false;

    protected void showErrorDialog(final Throwable e) {
        // isErrorDialogShown keeps a second error dialog from stacking on an open one; it is
        // cleared by every button except Report Bug, which keeps the dialog open.
        if (activity != null && !isErrorDialogShown) {
            ((BEActivity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String excname = e != null ? e.getClass().getSimpleName() : "[null]";
                        final String excname2 = excname;
                        final String msg = e != null ? e.getMessage() : "";
                        new DialogConfirmBuilder(activity, "An error has occurred",
                                Html.fromHtml("<big><big><big><big>:(</big></big></big></big>&nbsp&nbsp; We recommend restarting the app to avoid further issues, but you will lose any unsaved work.<br/><br/><font color=#888888><small>" +
                                        excname + ": " + msg + "</small></font><br/><br/>Restart app now?")) {
                            {
                                buttons("Restart", "Report Bug", "Keep working");
                            }

                            @Override
                            public boolean onButtonClick(final CharSequence p) {
                                BEA.sendBehaviorEvent("error dialog choice", p + "");
                                BEA.sendBehaviorEvent("error dialog choice per type", excname2 + " - " + p);

                                if ("Restart".equals(p))
                                    ((BEActivity) BEFragment.this.activity).requestRestartActivityPermission(new Runnable1<Boolean>() {
                                        @Override
                                        public void run(final Boolean allowed) {
                                            if (allowed) {
                                                AH.restartActivity(BEFragment.this.activity);
                                            }
                                        }
                                    });
                                else if ("Report Bug".equals(p)) {
                                    DialogBugReportFragment.show(BEFragment.this.activity);

                                    return true;    // keep the dialog open
                                }
                                isErrorDialogShown = false;

                                return false;
                            }
                        }.show();

                        // The flag is set only after show() returned, and the catch below clears
                        // it, so a dialog that failed to open doesn't block later ones.
                        isErrorDialogShown = true;

                    } catch (final Throwable e2) {
                        boolean isExpected = false;

                        // Missing resources and inflation failures of unknown classes are expected
                        // here and are not sent as debug events; the user still gets a toast.
                        if (e2 instanceof Resources.NotFoundException) isExpected = true;
                        else if (e2 instanceof InflateException
                                && e2.getMessage().contains("Error inflating class <unknown>"))
                            isExpected = true;
                        if (!isExpected)
                            BEA.sendDebugEvent("BEFragment.showErrorDialog() error", "e=" + ErrorDescriptor.getExceptionInfo(e2));

                        msg("Error: " + e.getMessage());

                        isErrorDialogShown = false;
                    }
                }
            });
        }
    }

    /**
     * Constructs and returns a string describing the exception together with tool, document, memory and storage details
     */
    protected String getExceptionInfo(final Throwable e, final String xtraInfo, final boolean longDetails) {
        // Each optional section has its own try, so a failure in one appends a short marker with
        // its own prefix and the rest is still collected; if anything else fails, the partial text
        // gathered so far is returned.
        final StringBuilder sb = new StringBuilder();
        String r;
        try {
            sb.append("[BEFrag]");
            sb.append(" tool=");
            if (!hasCurTab()) sb.append("-");
            else if (getCurTab().currentTool != null) {
                final String cn = ErrorDescriptor.unprefix(getCurTab().currentTool.getClass().getName(), packagePrefix);
                sb.append(cn);
                final String ti = getCurTab().currentTool.getDebugInfo();
                if (ti != null) sb.append(":" + ti);
            } else sb.append("-");

            sb.append(", getCurTab()=" + getCurTab());
            sb.append(", curAType=" + curAType);

            if (xtraInfo != null)
                sb.append(", extra=" + xtraInfo);

            try {
                sb.append(", docs=" + "(" + _getDocsMemoryInfo() + ")");
            } catch (final Throwable e2) {
                ErrorDescriptor.appendShortError(sb, "##docs:", e2);
            }

            if (e != null) {
                final String em = e.getMessage();
                try {
                    if (e instanceof NullPointerException)
                        sb.append(", curTab.recycleTrace=" + "(" + (getCurTab() != null ? getCurTab().__recycleTrace : "?") + ")");
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##rec:", e2);
                }

                try {
                    // Memory details are added only for out-of-memory errors or messages about
                    // exceeding the VM limit.
                    if (e instanceof OutOfMemoryError || (em != null && em.contains("exceeds the VM limit"))) {
                        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        sb.append(", mem=" + AH.getFreeMemoryInfo() + ";" + am.getMemoryClass());
                        sb.append(", trimMem=" + (__lastOnTrimMemoryLevels.size() > 0 ? Str.join(",", __lastOnTrimMemoryLevels) : "-"));
                        // Ages are nanoTime differences turned into seconds with two decimals,
                        // e.g. a difference of 1,534,000,000 ns gives "1.53s"; -1 means the event
                        // was never recorded and prints "-".
                        sb.append(", lowMem=" + (__lastOnLowMemoryTime != -1 ? Num.round((System.nanoTime() - __lastOnLowMemoryTime) / 1000000000f, 2) + "s" : "-"));
                        sb.append(", trims=" + __memoryTrims + "/" + (__lastMemoryTrimmed != -1 ? Num.round((System.nanoTime() - __lastMemoryTrimmed) / 1000000000f, 2) + "s" : "-"));
                        sb.append(", bmps=" + "(" + LogBitmap.getInfos() + ")");
                    }
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##oom:", e2);
                }

                try {
                    // Free space is added only for messages that point at storage problems.
                    if (em != null && (em.contains("Data recycling could not be completed") || em.contains("Insufficient free space left on device") || em.contains("open failed: EACCES"))) {
                        sb.append(", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH));        // SD card spaces
                        sb.append(", space[" + BESettings.STORAGE_VM_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH));
                    }
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##space:", e2);
                }
            }

            r = ErrorDescriptor.getExceptionInfo(e, sb.toString());
        } catch (final Throwable e2) {
            ErrorDescriptor.appendShortError(sb, "##", e2);

            r = sb.toString();
        }
        return r;
    }

    protected String _getDocsMemoryInfo() {
        String r;
        // Per-document memory infos are joined with '|', e.g. two tabs give "info0|info1", and no
        // tabs give "-".
        if (tabs.size() == 0) r = "-";
        else {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tabs.size(); ++i) {
                if (i > 0) sb.append('|');
                sb.append(tabs.get(i).getMemoryInfo());
            }
            r = sb.toString();
        }
        return r;
    }

    ///////////////////////////////////////////// MENU /////////////////////////////////////////////////

    @Override
    protected void inflateMenu() {
        // ct must be set before the menu items are created.
        ct = activity;

        settLightTheme = ((BEApplication) app).settLightTheme;
        settDarkActionBarTheme = ((BEApplication) app).settDarkActionBarTheme;

        // The menu must exist before the items are added; a null menu is a hard error.
        if (menu_2 == null) throw new Error("invalid menu=" + menu_2);
        createMenu();
    }

    protected void createMenu() {
        createOptionsSubmenu(menu_2);
    }


    protected void createOptionsSubmenu(final Menu menu) {
        final SubMenu subMenu = menu.addSubMenu(R.string.Options);
        MenuItem mi = subMenu.getItem();
        _setIcon(mi, R.attr.actionMoreOverflowIcon, true);
        addOptionsSubmenuItems(subMenu, true);
    }

    protected void addOptionsSubmenuItems(final SubMenu subMenu, final boolean includeSaveButtons) {

        MenuItem mi = subMenu.getItem();

        // Redo
        mnuMainRedo = listenRedo(subMenu.add(R.string.Redo));
        _setIcon(mnuMainRedo, R.attr.actionRedoIcon);

        // Zoom
        mi = listenZoom(subMenu.add(R.string.Zoom));
        _setIcon(mi, R.attr.actionZoomIcon);

        // The advanced submenu sits between Zoom and the save items, so the order of these calls
        // is the menu order.
        createAdvancedSubmenu(subMenu);

        if (includeSaveButtons) {
            // Save
            mnuMainSave = listenSave(subMenu.add(R.string.Save));
            _setIcon(mnuMainSave, R.attr.actionSaveIcon);

            mnuMainSave = listenQuickSave(subMenu.add(R.string.Overwrite));
        }
        // Close
        mi = listenClose(subMenu.add(R.string.Close), true);
        _setIcon(mi, R.attr.actionCloseIcon);

        // Show layers
        mnuShowLayers = listenShowLayers(subMenu.add(R.string.Show_layers));
        // Checkable so the item can show whether layers are displayed.
        mnuShowLayers.setCheckable(true);
    }

}
