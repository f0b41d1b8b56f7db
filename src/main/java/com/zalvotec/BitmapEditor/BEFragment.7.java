package com.zalvotec.BitmapEditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.BitmapEditor.data.FilterOptionData;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;

/**
 * Base editor fragment: it runs the tool and layer action modes, commits typed effect options, and
 * shows the save dialog.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {
    public static enum MenuType {
        MainMenu, LayerMenu, OptionsMenu
    }

    public ArrayList<Filter> allFilters;

    public View no_tool_options;

    public interface OnEditTextChangedListener {
        void onTextChanged();
    }
    public enum RefreshType {
        NONE, FAST, FULL
    }
    /**
     * Pairs an option field with the refresh to run and an optional listener, for commits from
     * focus loss or the numpad.
     */
    public class EditTextParams {
        EditText et;
        RefreshType refreshType;
        OnEditTextChangedListener onEditTextChangedListener;
        public EditTextParams(EditText et, RefreshType refreshType, OnEditTextChangedListener onEditTextChangedListener) {
            this.et = et;
            this.refreshType = refreshType;
            this.onEditTextChangedListener = onEditTextChangedListener;
        }
    }
    public int chosen_details_filter_id = -1;
    public ToolType curAType = null;
    protected boolean layersVisible = false;
    protected ActionModeListener optionsAM;
    protected ActionModeListener layersAM;

    ToolType prevAType = null;
    protected EditText new_width;
    protected LayersDrawerLayout editor_layout;

    protected String __startActionModeTrace = null;
    protected View effects_options;
    MenuToolbar effectsMenuToolbar;

    boolean ignoreFocusChanges = false;

    /** MENU ITEMS **/
    public MenuItem mnuMainUndo, mnuMainRedo;

    public void prepareEditText(final EditText et, final RefreshType refreshType, final OnEditTextChangedListener onEditTextChangedListener) {
        this.hideKeyboard(et); // do not show keyboard on first view (do it as early as possible)
        final EditTextParams etp = new EditTextParams(et, refreshType, onEditTextChangedListener);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the numpad at most once per MH.nanoSec(1) interval, so repeated touch
                // events from one tap do not stack popups.
                if (System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1)) {
                    final EditText et = (EditText) v;
                    // select all text and make focus but without showing soft keyboard
                    lastTimeShownNumpad = System.nanoTime();
                    AH.requestFocusWithoutKeyboard(activity, v);
                    et.selectAll();
                    // A new popup is built on each accepted touch. It receives the params so that
                    // it can commit through the same refresh path.
                    NumpadPopupWindow npw = new NumpadPopupWindow(ct, null, app.settThemeResid, false, BEFragment.this);
                    npw.show(etp);
                }
                // Every touch is consumed, including those inside the throttle window, so the
                // default touch handling never runs and cannot bring up the soft keyboard.
                return true;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                D.w();
                // Focus changes do nothing unless both flags are false.
                if (initialised || ignoreFocusChanges) {
                    return;
                }
                final EditText et = (EditText) v;
                // Losing focus is what commits the typed value.
                if (!v.isFocused()) { // Loosing focus
                    onEditTextChanged(etp);
                } else { // Gaining focus
                    et.selectAll();
                    hideKeyboard(v);
                }
            }
        });
    }
    long lastTimeShownNumpad = 0;
    /**
     * With a listener, the listener runs and then the refresh matching refreshType follows; NONE
     * refreshes nothing. Without a listener, refreshType is ignored and the view-based effects
     * handler runs instead.
     */
    void onEditTextChanged(EditTextParams etp) {
        if (etp.onEditTextChangedListener != null) {
            etp.onEditTextChangedListener.onTextChanged();
            if (etp.refreshType == RefreshType.FAST) {
                getCurTab().refreshFast();
            }
            if (etp.refreshType == RefreshType.FULL) {
                getCurTab().refreshFull();
            }
        } else {
            onEditTextChanged(etp.et);
        }
    }
    void onEditTextChanged(View view) {
        D.w("view=" + view);
        try {
            EditText editText = (EditText) view;
            if (curAType == ToolType.Effects) {
                if (chosen_details_filter_id == -1) {
                    msg(t(R.string.alert_select_desired_effect));
                } else {
                    FilterOptionData data = (FilterOptionData) editText.getTag();
                    Filter filter = allFilters.get(chosen_details_filter_id);
                    if(filter == null)
                        BEA.sendDebugEvent("BEFragment.onEditTextChanged() null filter", "chosen_filter_id=" + chosen_details_filter_id + ", filter=" + filter);
                    // data.id indexes the chosen filter's property array, so the tag on each
                    // option field must match that filter.
                    FilterProperty fp = filter.properties[data.id];

                    double val;
                    try {
                        // Unparseable text is replaced by the default, and the default is used as
                        // the value. The default must itself parse as a float, or the exception
                        // escapes to the outer catch.
                        val = Float.parseFloat(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        editText.setText(data.defaultEditValue);
                        val = Float.parseFloat(data.defaultEditValue);
                    }

                    double progress;
                    // The text holds a percentage, so it is divided by 100 before F maps it onto
                    // the seek bar range.
                    if (fp.type == FilterProperty.Type.GEOM_PERC) {
                        double p = F.gunmix(fp.min, fp.max, val / 100);
                        progress = F.mix(0, data.seek.getMax(), p);
                    } else if (fp.type == FilterProperty.Type.PERC) {
                        progress = F.mix(0, data.seek.getMax(), val / 100);
                    } else {
                        int min = (int) (fp.min);
                        if (fp.type == FilterProperty.Type.ANGLE && min == 0 && fp.max == 360) {
                            // Java's % keeps the sign of the dividend, so 360 is added before the
                            // second modulo to wrap any angle into 0..359. For example, -90 gives
                            // (-90 + 360) % 360 = 270, and 720 gives 0.
                            progress = (val % 360 + 360) % 360;
                        } else {
                            // The minimum is cut to an int first, so a fractional fp.min is
                            // truncated toward zero. For example, min 10 and text 25 give progress
                            // 15.
                            progress = val - min;
                        }
                    }
                    // The cast drops any fraction. SeekBar clamps values outside its range, so
                    // typed numbers beyond the limits end up pinned to the ends of the bar.
                    data.seek.setProgress((int) progress);
                    applyEffects();
                }
            }

        } catch (Throwable e) {
            handleProcessError(e);
        }
    }
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses new_width's window token, so new_width must already be assigned.
        imm.hideSoftInputFromWindow(new_width.getWindowToken(), 0);
    }
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    public enum ToolType {
        LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
    }

    public enum ToolAction {
        OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
    }

    public void closeActiveDoc() {
        try {
            deleteDoc(getCurTab());
            // After a close, the first remaining tab is selected, whichever tab was closed.
            if (tabs.size() > 0) {
                selectDocument(tabs.get(0));
            } else {
                onClosedLastTab();
            }
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }
    /** overwrite if needed **/
    protected void onClosedLastTab() {
        // By default, closing the last document leaves the screen.
        exit();
    }

    protected void updateMenuHistoryItems() {
        if (hasCurTab()) {
            if (mnuMainUndo != null) {
                // Undo and redo are enabled when at least one step is available; nothing changes
                // without a current tab.
                mnuMainUndo.setEnabled(getCurTab().layersHistory.canUndo(1));
            }
            if (mnuMainRedo != null) {
                mnuMainRedo.setEnabled(getCurTab().layersHistory.canRedo(1));
            }
        }
    }
    protected String getEffectsTitle() {
        return t(R.string.Effects);
    }
    protected String getOptionsTitle(ToolType type) {
        // Every ToolType has an entry, so "Unknown" is reached only for a null type.
        return type == ToolType.Actions ? t(R.string.Actions) :
                type == ToolType.Align ? t(R.string.Align) :
                        type == ToolType.Browser ? t(R.string.Open_url) :
                                type == ToolType.Crop ? t(R.string.Crop) :
                                        type == ToolType.Effects ? getEffectsTitle() :
                                                type == ToolType.FillArea ? t(R.string.Fill_Area) :
                                                        type == ToolType.EraseArea ? t(R.string.Erase_Area) :
                                                                type == ToolType.Flip ? t(R.string.Flip) :
                                                                        type == ToolType.Frames ? t(R.string.Frames) :
                                                                                type == ToolType.LayerProperties ? t(R.string.Layer_properties) :
                                                                                        type == ToolType.Pencil ? t(R.string.Draw) :
                                                                                                type == ToolType.Eraser ? t(R.string.Eraser) :
                                                                                                        type == ToolType.Resize ? t(R.string.Resize) :
                                                                                                                type == ToolType.Rotate ? t(R.string.Rotate) :
                                                                                                                		type == ToolType.Transform ? t(R.string.Transform) :
                                                                                                        				type == ToolType.Resize ? t(R.string.Resize) :
                                                                                                                        type == ToolType.Select ? t(R.string.Select) :
                                                                                                                                type == ToolType.Shapes ? t(R.string.Shapes) :
                                                                                                                                        type == ToolType.Stickers ? t(R.string.Stickers) :
                                                                                                                                                type == ToolType.Text ? t(R.string.Text) :
                                                                                                                                                        type == ToolType.Zoom ? t(R.string.Zoom) :
                                                                                                                                                                "Unknown";
    }

    void startLayersActionMode() {
        startActionMode(null, layersAM);
    }

    protected void startOptionsActionMode(ToolType type) {
        startActionMode(type, optionsAM);
    }

    protected void startActionMode(final ToolType type, final ActionModeListener amListener) {
        // Restarts only for a different listener, or for the options listener with a different
        // tool type. Repeating the same request does nothing.
        if (actionModeCompat.getActionModeListener() != amListener || //
                (amListener instanceof OptionsActionMode && ((OptionsActionMode) amListener).type != type)) {

            __startActionModeTrace = ErrorDescriptor.getTrace();
            if (amListener instanceof OptionsActionMode)
                ((OptionsActionMode) amListener).type = type;
            amListener.setOnStartedActionModeListener(new Runnable() {
                @Override
                public void run() {
                    _updateLayout();
                    updateActionBar();
                }
            });

            amListener.setOnDoneActionModeListener(new Runnable() {
                @Override
                public void run() {
                    ToolType toolTypeToBeApplied = null;
                    if (amListener instanceof OptionsActionMode)
                        toolTypeToBeApplied = ((OptionsActionMode)amListener).type;

                    if (toolTypeToBeApplied == null) {
                        D.w("closing layers AM and selecting canvas");
                        getCurTab().selectCanvas(true);
                    } else {
                        // The menu type depends on which listener is current when the done
                        // callback runs, not when it was set up.
                        doAction(ToolAction.CloseOptionsOk, toolTypeToBeApplied, actionModeCompat.getActionModeListener() == layersAM ? MenuType.LayerMenu : MenuType.OptionsMenu);
                    }
                }
            });

            amListener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
                @Override
                public void run(ActionModeListener closedByAnotherActionBar, Boolean fromUser) {
                    // ignore being closed by the browser favorites action mode
                    if (closedByAnotherActionBar != null &&
                    		closedByAnotherActionBar.getName().equals("browser favorites")) {
                    	return;
                    }

                    ToolType toolTypeToBeClosed = null;
                    if (amListener instanceof OptionsActionMode)
                        toolTypeToBeClosed = ((OptionsActionMode)amListener).type;

                    // Only a close by the user cancels the tool. The cancel is skipped when the
                    // layers action mode is already the current one.
                    if (fromUser) {
                        if (toolTypeToBeClosed != null) {
                            if (!(actionModeCompat.getActionModeListener() == layersAM)) {
                                doAction(ToolAction.CloseOptionsCancel, toolTypeToBeClosed, null);
                            }
                        } else { // closing layers AM
                            // close canvas
                            if(closedByAnotherActionBar == null && hasCurTab()) {
                            	getCurTab().selectCanvas(true);
	                            D.w("canvas selected");
                            }
                        }
                    }
                    onBeforeCloseActionMode();
                    // When another action bar takes over, the previous tool is not reopened and
                    // the preview is not cancelled.
                    if (closedByAnotherActionBar == null)
                        onClosedActionMode();
                }
            });

            boolean treatAsNewState = false;
            if (amListener instanceof OptionsActionMode) {
                if(((OptionsActionMode)amListener).type != type)
                	treatAsNewState = true;
            }
            // curAType is set before the start so that the started callback's layout update sees
            // the new tool.
            curAType = type;
            actionModeCompat.startActionMode(amListener, treatAsNewState, false);
        }
    }

    /** overwrite if needed **/
    protected void onBeforeCloseActionMode() {
        _updateLayout();
        updateActionBar();
    }
    protected void _destroyApplyButton() {
    }

    protected void onClosedActionMode() {
        _destroyApplyButton();

        // prevAType is cleared before doAction, so an action mode that closes again from inside
        // doAction does not reopen the same tool.
        if (prevAType != null) {
            ToolType tmp_prevAType = prevAType;
            prevAType = null;
            D.w("prevAType=" + prevAType);
            doAction(ToolAction.OpenOptions, tmp_prevAType, null);
        } else {
            restartLayersActionModeIfLayerSelected();
        }
        // close current preview
        if (hasCurTab() && getCurTab().layersHistory != null) {
            // The preview is cancelled after any reopening, on every close that reaches this
            // method.
            getCurTab().cancelPreviewCommand();
        }
    }

    /** UI changes **/
    protected void _updateLayout() {
        if (isBottomBarAlwaysVisible()) {
            // The bottom bar shows when no action mode is open or when the layers one is; Effects
            // forces it on when its bar is always visible.
            boolean showBottomBar = actionModeCompat.getActionModeListener() == null ||  //
                    actionModeCompat.getActionModeListener() == layersAM;
            if(isEffectsBarAlwaysVisible() && curAType == ToolType.Effects)
                showBottomBar = true;
            getBottomBar().setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
            // The effects toolbar is taken out of effects_options whenever that bar is shown.
            if(showBottomBar && isEffectsBarAlwaysVisible() && effectsMenuToolbar != null) {
            	((ViewGroup)effects_options).removeView(effectsMenuToolbar);
            }
        }
        _updateAdLayout();
        _updateLayersLock();
    }

    protected View getBottomBar() {
    	return isEffectsBarAlwaysVisible() ? effects_options : no_tool_options;
    }

    protected void _updateLayersLock() {
        LayersDrawerLayout ld = editor_layout;
        // The right drawer stays unlocked while layers are visible. Otherwise it is locked closed
        // for as long as any action mode is open.
        ld.setDrawerLockMode(  //
                layersVisible ? LayersDrawerLayout.LOCK_MODE_UNLOCKED :  //
                        actionModeCompat.isActionModeOpened() ? LayersDrawerLayout.LOCK_MODE_LOCKED_CLOSED : LayersDrawerLayout.LOCK_MODE_UNLOCKED,
                Gravity.RIGHT);
    }

    void restartLayersActionModeIfLayerSelected() {
        if (hasCurTab() && getCurTab().getSelectedLayer() != null)
            startLayersActionMode();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is taken only on key release and only while an action mode is actually shown.
        // Returning false leaves the key to the caller.
        if (actionModeCompat.getActionModeListener() != null && actionModeCompat.getActionModeListener().actionMode != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPressed();
        }
        return false;
    }

    protected boolean paste() {
        boolean result = true;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasText()) {
            String clipboardText = clipboard.getText().toString();
            String paths[];
            // split takes a regex, and a bare | would be an empty alternation, so the bracket form
            // is needed to split on the literal character.
            if (clipboardText.indexOf("|") > -1)
                paths = clipboardText.split("[|]");
            else
                paths = new String[] { clipboardText };

            // Empty segments and paths that are not existing files are skipped silently. The
            // result stays true whenever the clipboard holds text, even if nothing was imported.
            for (String path : paths)
                if (path.length() > 0) {
                    File f = new File(path);
                    if (f.isFile())
                        importImage(path, false);
                }
        } else {
            result = false;
        }
        return result;
    }

    public void showSaveDialog() {
        showSaveDialog(null);
    }

    protected int saveDialogQualityValue;
    public void showSaveDialog(final Runnable1<Boolean> onFinishListener) {
        BEA.sendBehaviorEvent("save dialogs", "save", 0.1f);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(t(R.string.Save_location));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View body = inflater.inflate(R.layout.dialog_save, null);

        final CheckBox showQualityOptions = (CheckBox) body.findViewById(R.id.show_quality_options);
        final RadioButton formatPng = (RadioButton) body.findViewById(R.id.format_png);
        final RadioButton formatJpg = (RadioButton) body.findViewById(R.id.format_jpg);
        final RadioButton formatWebp = (RadioButton) body.findViewById(R.id.format_webp);
        final SeekBar formatQuality = (SeekBar) body.findViewById(R.id.format_quality_bar);
        final LinearLayout qualityOptions = (LinearLayout) body.findViewById(R.id.quality_options);
        final TextView formatQualityText = (TextView) body.findViewById(R.id.format_quality_text);

        showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

        CompoundButton.OnCheckedChangeListener updateFormatOptions = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // PNG disables the slider and shows its maximum. Switching back to JPG or WEBP
                // restores the last quality the user picked.
                formatQuality.setEnabled(!formatPng.isChecked());
                formatQuality.setProgress(formatPng.isChecked() ? formatQuality.getMax() : saveDialogQualityValue);
            }
        };
        formatPng.setOnCheckedChangeListener(updateFormatOptions);
        formatJpg.setOnCheckedChangeListener(updateFormatOptions);
        formatWebp.setOnCheckedChangeListener(updateFormatOptions);
        formatQuality.setEnabled(!formatPng.isChecked());
        formatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are remembered, so the forced maximum shown for PNG never
                // overwrites the stored quality.
                if (fromUser)
                    saveDialogQualityValue = progress;
                formatQualityText.setText(progress + "%");
            }
        });
        // Each opening starts at the maximum. The label is set directly because no progress change
        // fires here.
        saveDialogQualityValue = formatQuality.getMax();
        formatQualityText.setText(saveDialogQualityValue + "%");

        // WEBP is offered only where the format reports support.
        formatWebp.setVisibility(BEWorker.SaveFormat.WEBP.isSupported() ? View.VISIBLE : View.GONE);

        final Function<BEWorker.SaveFormat> getSaveFormat = new Function<BEWorker.SaveFormat>() {
            public BEWorker.SaveFormat run() {
                // A null format means the quality options are hidden; the slider progress is still
                // passed along.
                return showQualityOptions.isChecked() ? (formatJpg.isChecked() ? BEWorker.SaveFormat.JPG : //
                        formatWebp.isChecked() ? BEWorker.SaveFormat.WEBP : BEWorker.SaveFormat.PNG) : null;
            };
        };

        dlgAlert.setView(body);
        dlgAlert.setCancelable(true);
        dlgAlert.setNegativeButton(t(R.string.Cancel), null);
        // Runs only on a real cancel (back or a touch outside). The Cancel button just dismisses
        // the dialog, so it does not report false.
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onFinishListener != null)
                    onFinishListener.run(false);
            }
        });
        dlgAlert.setNeutralButton(t(R.string.Browse) + "...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showFileManagerSaveAsDialog(getSaveFormat.run(), formatQuality.getProgress(), onFinishListener);
            }
        });
        dlgAlert.setPositiveButton(t(R.string.Gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BEA.sendBehaviorEvent("save dialogs", "to gallery", 0.1f);
                saveToGallery(getSaveFormat.run(), formatQuality.getProgress(), false, onFinishListener);
            }
        });
        dlgAlert.create().show();
    }

}
