package com.zalvotec.BitmapEditor;

import android.view.MenuItem;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.LayerAddCommand;
import com.zalvotec.BitmapEditor.commands.LayerDeleteCommand;
import com.zalvotec.BitmapEditor.commands.LayerDepthCommand;
import com.zalvotec.BitmapEditor.commands.LayerDuplicateCommand;
import com.zalvotec.BitmapEditor.commands.LayerPasteCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCloseFragment;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base fragment for editor tabs. It wires the main and layer menu items to document commands and
 * tool actions, and routes their errors to handleProcessError.
 */
public abstract class BEFragment
        extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<
        BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener
{
    public enum MenuType
    {
        MainMenu, LayerMenu, OptionsMenu
    }

    public enum ToolType
    {
        LayerProperties,

        Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser,
        FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
    }

    public enum ToolAction
    {
        OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
    }

    protected MenuItem miOptionsPencilErase;

    // globals
    protected BEDocument copy_layer_doc = null;
    protected BELayer copy_layer = null;

    // active tools
    protected PencilTool toolPencil;
    protected TransformTool toolTransform;

    protected boolean layersVisible = false;

    /**
     * Null until the user shows or hides the layers panel from the menu, then the last state
     * chosen.
     */
    protected Boolean userManualLayersShow = null;

    protected MenuItem listenSave(MenuItem item) {
        return listenMainMenuItem(item, "Save", new Runnable() {
            public void run() {
                showSaveDialog();
            }
        });
    }

    protected MenuItem listenDone(MenuItem item)
    {
        return listenMainMenuItem(item, "Done", new Runnable() {
            public void run() {
                try {
                    {
                        // Requires a current tab. The Error thrown here is caught below and
                        // reported through handleProcessError.
                        BEDocument tab = getCurTab();
                        if(tab == null)
                            throw new Error("invalid state: getCurTab()=" + tab);
                    }
                    saveToGalleryIfChangedAndCloseCurrentDocument();
                } catch (Throwable e) {
                    handleProcessError(e);
                }
            }
        });
    }

    /**
     * With no unsaved changes the document closes at once. Otherwise it is saved to the gallery
     * first. The close runs only if the save callback reports true, so a failed or cancelled save
     * leaves the document open.
     */
    protected void saveToGalleryIfChangedAndCloseCurrentDocument()
    {
        {
            BEDocument tab = getCurTab();
            if(tab == null)
                throw new Error("invalid state: getCurTab()=" + tab);
        }
        D.w();
        if(getCurTab().saved)
        {
            // no changes since last save/open
            closeWithSafetyIfRequired(true);
        }
        else
            saveToGallery(BEWorker.SaveFormat.DEFAULT, 100, true, new Runnable1<Boolean>() {
                                  @Override
                                  public void run(Boolean saved) {
                                      D.w("saved=" + saved);
                                      if(saved)
                                          closeWithSafetyIfRequired(true);
                                  }
                              });
    }

    protected void saveAndCloseCurrentDocument()
    {
        // The document closes only after the dialog reports a successful save.
        showSaveDialog(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean saved) {
                if(saved)
                    closeWithSafetyIfRequired(true);
            }
        });
    }

    protected MenuItem listenQuickSave(MenuItem item)
    {
        return listenMainMenuItem(item, "Quick_save", new Runnable()
        {
            public void run()
            {
                quickSave();
            }
        });
    }

    protected MenuItem listenZoom(MenuItem item) {
        return listenMainMenuItem(item, "Zoom", new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Zoom, MenuType.MainMenu);
            }
        });
    }

    protected MenuItem listenSetWallpaper(MenuItem item) {
        return listenMainMenuItem(item, "Set_Wallpaper", new Runnable() {
            public void run() {
                getCurTab().setAsWallpaper();
            }
        });
    }

    protected MenuItem listenShare(MenuItem item) {
        return listenMainMenuItem(item, "Share", new Runnable() {
            public void run() {
                getCurTab().share();
            }
        });
    }

    protected MenuItem listenRevert(MenuItem item) {
        // Items registered with checkAllow false run even while noNewActionAllowed() is true.
        return listenMainMenuItem(item, "Revert", false, new Runnable() {
            public void run() {
                // Reverting undoes as many steps as the current history position, which takes the
                // document back to the start of its history. With nothing to undo, only a message
                // is shown.
                if (!getCurTab().layersHistory.canUndo(1))
                    msg("Nothing to revert");
                else
                    getCurTab().undo(getCurTab().layersHistory.getCurrentHistoryPosition());
            }
        });
    }

    protected MenuItem listenMergeAllLayers(MenuItem item) {
        return listenMainMenuItem(item, "Merge_layers", false, new Runnable() {
            public void run() {
                // Counts visible layers among the selected layers, or among all layers when there
                // is no selection. A merge needs at least two visible ones.
                int visibleLayers = 0;

                List<BELayer> targetLayers;

                if (getCurTab().getSelectedLayers() != null) {
                    targetLayers = getCurTab().getSelectedLayers();
                } else {
                    targetLayers = getCurTab().getLayers();
                }
                for (BELayer layer : targetLayers) {
                    if (layer.isVisible()) {
                        visibleLayers++;
                    }
                }
                if (visibleLayers > 1) {
                    // When a layer is selected, selectCanvas(false) runs before the ids for
                    // MergeCommand are read.
                    if (getCurTab().hasSelectedLayer())
                        getCurTab().selectCanvas(false);
                    getCurTab().executeCommand(new MergeCommand(
                            getCurTab(), getCurTab().layersHistory.getSelectedLayerIds()));
                } else {
                    msg(t(R.string.alert_merge_no_layers));
                }
            }
        });
    }

    protected MenuItem listenClose(MenuItem item, final boolean safely)
    {
        return listenMainMenuItem(item, "Close", false, new Runnable()
        {
            public void run()
            {
                closeWithSafetyIfRequired(safely);
            }
        });
    }

    protected void closeWithSafetyIfRequired(boolean safely) {
        if(safely)
            safelyCloseActiveDoc();
        else
            closeActiveDoc();
    }
    /**
     * Closes at once when there is no tab or nothing is unsaved. Otherwise the close is left to
     * DialogCloseFragment.
     */
    protected void safelyCloseActiveDoc() {
        if (!hasCurTab() || getCurTab().saved)
            closeActiveDoc();
        else
            new DialogCloseFragment().show(
                    ((BEActivity<?, ?, ?>) activity).getSupportFragmentManager(),
                    null);
    }

    protected MenuItem listenWebsite(MenuItem item) {
        return listenMainMenuItem(item, "Website", false, new Runnable() {
            public void run() {
                // A failure to open the URL only shows its message and does not go to
                // handleProcessError.
                try {
                    F.launchUrl(activity, "http://vendor.example/product_info.php?products_id=29");
                } catch (Throwable e2) {
                    msg(e2.getMessage());
                }
            }
        });
    }

    protected MenuItem listenShowLayers(MenuItem item) {
        return listenMainMenuItem(item, "Show_layers", new Runnable() {
            public void run() {
                // Records the user's explicit choice. A null userManualLayersShow means the panel
                // was never toggled by hand.
                toggleLayers(!layersVisible);
                userManualLayersShow = layersVisible;
            }
        });
    }

    protected MenuItem listenActions(MenuItem item) {
        return listenMainMenuItem(item, "Actions", new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Actions, MenuType.MainMenu);
            }
        });
    }

    protected MenuItem listenAutocrop(MenuItem item) {
        return listenMainMenuItem(item, "Autocrop", new Runnable() {
            public void run() {
                actionAutocrop();
            }
        });
    }

    protected MenuItem listenLayerTransform(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerDelete(MenuItem item) {
        return listenLayerMenuItem(item, "Delete", new Runnable() {
            public void run() {
                // Deletion runs on the document's worker thread via runOnWorkerThreadHandled, not
                // on the click thread.
                getCurTab().runOnWorkerThreadHandled(new BEAction() {
                    public void run(Object[] prm) {
                        doc.executeCommand(new LayerDeleteCommand(doc));
                    }
                });
            }
        });
    }

    protected MenuItem listenLayerToggleVisibility(MenuItem item) {
        return listenLayerMenuItem(item, "Toggle_visibility", new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                // Visibility is flipped directly on the layer rather than through executeCommand,
                // and a fast refresh redraws it.
                layer.setVisibility(!layer.isVisible());
                getCurTab().refreshFast();
            }
        });
    }

    protected MenuItem listenLayerOrderBTF(MenuItem item) {
        return listenLayerMenuItem(item, "Bring_to_front", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringToFront));
    }

    protected MenuItem listenLayerOrderBF(MenuItem item) {
        return listenLayerMenuItem(item, "Bring_forward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringForward));
    }

    protected MenuItem listenLayerOrderSB(MenuItem item) {
        return listenLayerMenuItem(item, "Send_backward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendBackward));
    }

    protected MenuItem listenLayerOrderSTB(MenuItem item) {
        return listenLayerMenuItem(item, "Send_to_back", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendToBack));
    }

    /**
     * Builds the shared handler for the four depth items. A command is only issued when the move
     * can change something.
     */
    protected Runnable _layerOrderChangeAction(final LayerDepthCommand.DepthChange depthChange) {
        return new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                if (layer != null) {
                    boolean allowed = false;
                    if (depthChange == LayerDepthCommand.DepthChange.bringForward
                            || depthChange == LayerDepthCommand.DepthChange.bringToFront) {
                        // Forward moves need a layer above the selected one. With 3 layers, index
                        // 2 is the top and is refused, while indexes 0 and 1 are allowed.
                        allowed = getCurTab().getLayers().indexOf(layer) < getCurTab().getLayers().size() - 1;
                    } else {
                        // Backward moves need index above 0, so the bottom layer is refused.
                        allowed = getCurTab().getLayers().indexOf(layer) > 0;
                    }

                    if (allowed) {
                        getCurTab().executeCommand(new LayerDepthCommand(
                                getCurTab(), depthChange), new Runnable() {
                                    public void run() {
                                        // Runs after the command completes, so the thumbnails are
                                        // rebuilt in the new order.
                                        recreateLayerThumbsList();
                                    }
                                });
                    }
                }
            }
        };
    }

    protected MenuItem listenLayerMergeDown(MenuItem item) {
        return listenLayerMenuItem(item, "Merge_down", new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                if (getCurTab().getLayers().size() > 1) {
                    // Merges the selected layer with the one directly below it. Selected index 3
                    // gives the pair [2, 3]. Index 0 (bottom) and -1 (not in the list) both fall
                    // under order < 1 and only show the alert.
                    int order = getCurTab().getLayers().indexOf(layer);
                    if (order < 1) {
                        msg(t(R.string.alert_merge_no_layers));
                    } else {
                        getCurTab().executeCommand(new MergeCommand(
                                getCurTab(), Arrays.asList(order - 1, order)));
                    }
                } else {
                    msg(t(R.string.alert_merge_no_layers));
                }
            }
        });
    }

    protected MenuItem listenLayerDuplicate(MenuItem item) {
        return listenLayerMenuItem(item, "Duplicate", new Runnable() {
            public void run() {
                try {
                    // A null selected layer fails here. The catch only covers IOException, so that
                    // failure is handled by the wrapper in listenMenuItem.
                    final LayerDuplicateCommand dupCmd = new LayerDuplicateCommand(
                            getCurTab(), getCurTab().getSelectedLayer().cloneLayer(true));
                    getCurTab().executeCommand(dupCmd, new Runnable() {
                        public void run() {
                            // Same pattern as paste: the duplicate is selected once the command
                            // has run.
                            getCurTab().layersHistory.setSelectedLayer(dupCmd.lastExecutionInfo.newLayer);
                        }
                    });
                } catch (IOException ex)
                {
                    handleProcessError(ex);
                }
            }
        });
    }

    protected MenuItem listenLayerDuplicateInNewProject(MenuItem item) {
        return listenLayerMenuItem(item, "Duplicate_in_new_project", new Runnable() {
            public void run() {
                createNew(getCurTab().getSelectedLayer());
            }
        });
    }

    protected MenuItem listenLayerCopy(MenuItem item) {
        return listenLayerMenuItem(item, "Copy", new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                // Copy keeps a reference to the layer and its document, not a copy of the pixels.
                // The clone is made at paste time, so later edits to the source layer before
                // pasting show up in the paste.
                copy_layer = layer;
                copy_layer_doc = getCurTab();
                msg(t(R.string.layer_copied_select_paste));
            }
        });
    }

    protected MenuItem listenLayerCrop(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerAlign(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Align, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerChangeText(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                if (getCurTab().getSelectedLayer() == null || !getCurTab().getSelectedLayer().isTextLayer())
                    msg(t(R.string.alert_not_text_layer));
                else {
                    doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.LayerMenu);
                }
            }
        });
    }

    protected MenuItem listenLayerProperties(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.LayerProperties, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenMainMenuItem(MenuItem item, String eventLabel, Runnable action) {
        return listenMainMenuItem(item, eventLabel, true, action);
    }

    protected MenuItem listenMainMenuItem(MenuItem item, String eventLabel, boolean checkAllow, Runnable action) {
        return listenMenuItem(item, "main menu", eventLabel, checkAllow, action, 0.01f);
    }

    protected MenuItem listenLayerMenuItem(MenuItem item, String eventLabel, Runnable action) {
        return listenLayerMenuItem(item, eventLabel, true, action);
    }

    protected MenuItem listenLayerMenuItem(MenuItem item, String eventLabel, boolean checkAllow, Runnable action) {
        return listenMenuItem(item, "layer menu", eventLabel, checkAllow, action, 0.01f);
    }

    /**
     * Trace strings included in the debug event sent when a click in group 2 finds no usable tab.
     * Guarded by its own lock when read.
     */
    protected ArrayList<String> __menuTraces = new ArrayList<String>();
    /**
     * -1 until a menu group is assigned. Only the value 2 triggers the debug event.
     */
    protected int __menuGroupId = -1;
    /**
     * Wires a menu item so that its click runs the action, unless checkAllow is set and
     * noNewActionAllowed() reports that a new action must not start. Any Throwable goes to
     * handleProcessError rather than escaping the click. The listener always returns false, so the
     * click is not consumed and the normal Android menu handling still runs afterwards.
     */
    protected MenuItem listenMenuItem(MenuItem item, String eventAction, final String eventLabel, final boolean checkAllow, final Runnable action, final float eventSamplingFrequency) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Group 2 with no current tab or no layers history only sends a debug event, with
                // __menuTraces joined while locked on that list. The action below still runs.
                if(__menuGroupId == 2 && (! hasCurTab() || getCurTab().layersHistory == null))
                    synchronized (__menuTraces)
                    {
                        BEA.sendDebugEvent("missing tab layers-history"
                                , "getCurTab()=" + getCurTab()
                                + ", getCurTab().layersHistory=" + (hasCurTab() ? getCurTab().layersHistory : "?")
                                + ", getCurTab().isRecycled()=" + (hasCurTab() ? getCurTab().isRecycled() : "?")
                                + ", docs=" + _getDocsMemoryInfo()
                                + ", __menuTraces=" + Str.join(";", __menuTraces));
                    }
                try {
                    // Behavior events go out with the given sampling frequency; the listen*
                    // helpers always pass 0.01f.
                    if (!checkAllow || !noNewActionAllowed()) {
                        if (eventAction != null)
                            BEA.sendBehaviorEvent(eventAction, eventLabel, eventSamplingFrequency);
                        action.run();
                    }
                } catch (Throwable e) {
                    handleProcessError(e);
                }
                return false;
            }
        });
        return item;
    }

    protected void actionPasteLayer()
    {
        // With no copied layer, paste() is tried instead. The hint is shown only when that returns
        // false.
        if (copy_layer == null)
        {
            if(!paste())
                msg(t(R.string.select_copy_layer_first));
        }
        else
        {
            this.logMainMenuSelected("Paste");
            try
            {
                final LayerPasteCommand pastCmd = new LayerPasteCommand(
                        getCurTab(), copy_layer.cloneLayer(true));
                getCurTab().executeCommand(pastCmd, new Runnable() {
                    public void run() {
                        // lastExecutionInfo is read only in the completion callback, after the
                        // command has run, so the new layer can be selected.
                        getCurTab().layersHistory.setSelectedLayer(pastCmd.lastExecutionInfo.newLayer);
                    }
                });
            } catch (Throwable e1) {
                handleProcessError(e1);
            }
        }
    }

    protected void actionNewLayer() {
        // This is checked directly because this method is not routed through listenMenuItem.
        if (!noNewActionAllowed())
        {
            this.logMainMenuSelected("New_empty_layer");
            try
            {
                // The empty layer always has the current document's width and height.
                BufferedImage bitmap = new BufferedImage(
                        getCurTab().getWidth(), getCurTab().getHeight(),
                        getCurTab().worker);
                final LayerAddCommand layerAddCmd = new LayerAddCommand(
                        getCurTab(), new BELayer(bitmap, getCurTab()));
                getCurTab().executeCommand(layerAddCmd, new Runnable() {
                    public void run() {
                        getCurTab().layersHistory.setSelectedLayer(layerAddCmd.lastExecutionInfo.newLayer);
                    }
                });
            } catch (IOException x) {
                handleProcessError(x);
            }
        }
    }

    protected void actionAutocrop()
    {
        getCurTab().executeCommand(new AutocropCommand(getCurTab()));
    }

    protected void logMainMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "main menu", menuName, 0.01f);
    }

    protected void logLayerMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "layer menu", menuName, 0.01f);
    }

    public void logOptionsMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "options menu", menuName, 0.01f);
    }

    MenuItem.OnMenuItemClickListener _listenTransformType(TransformTool.TransformType transformType,
                                                          final MenuItem transformTypeGroupMenuItem,
                                                          final int iconResId) {
        return new MenuItem.OnMenuItemClickListener() {
            // handle menu clicks
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Changes the transform mode and redraws. The group item's icon is then updated to
                // show the chosen mode. Returning true consumes the click.
                toolTransform.setTransformType(transformType);
                getCurTab().refreshFast();

                transformTypeGroupMenuItem.setIcon(themeDrw(iconResId, R.attr.drawableTintMenuAction));
                return true; // the menu item was handled
            }
        };
    }

    /**
     * Keeps the pencil's erase flag, the menu item's checked state and its icon in step, so all
     * three must be updated together.
     */
    void _togglePencilErase(boolean on) {
        toolPencil.pencilErase = on;
        miOptionsPencilErase.setChecked(on);
        miOptionsPencilErase.setIcon(themeToggle(
                R.drawable.ic_erase_black_24dp, R.drawable.ic_erase_off_black_24dp,
                on, R.attr.drawableTintMenuAction));
    }
}
