package com.zalvotec.BitmapEditor;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogExitFragment;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BEFragment
        extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {
    public enum ToolAction {
        OpenOptions,

        CloseOptionsOk,

        CloseOptionsCancel,

        ResetOptions
    }

    public enum Screen {
        Editor, Browser
    }

    protected ProgressManager progressManager;
    protected ActionModeListener layersAM;
    public ToolType curAType = null;
    protected Screen curScreen = Screen.Editor;
    protected BeBrowser beBrowser;
    protected SQLoh db = null;
    protected boolean longPressed = false;
    protected boolean keepRunCloseOptionsCleanup = false;
    boolean runCloseOptionsCleanup = false;

    String dlg_info_message = "", dlg_info_title = "";
    AlertDialog progress_dialog;
    TabButton renameActionBtn = null;
    protected volatile boolean isInLongProgress;

    @Override
    public void setCurTab(BEDocument newDoc) {
        // Any running tool action is cancelled before the current document goes away.
        if (newDoc == null && curAType != null)
            cancelCurrentAction();
        super.setCurTab(newDoc);
    }

    @Override
    public void setCurTabIndex(int newIndex) {
        // Tool options are closed with cancel before the tab is deselected.
        if (newIndex == -1 && curAType != null)
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
        super.setCurTabIndex(newIndex);
    }

    protected boolean handleBackPressed() {
        if (!initialised) {
            exit();
        } else {
            ActionModeListener amListener = actionModeCompat.getActionModeListener();
            ActionMode am = amListener != null ? amListener.actionMode : null;
            // Back is handled in order of precedence: browser history, a running progress, an open
            // action mode, open tool options, and then the editor's fit, deselect, close and exit
            // steps.
            if (isBrowserMode() && beBrowser.isPageLoaded()) {
                if (beBrowser.canGoBack())
                    beBrowser.goBack();
                else
                    beBrowser.setText("");
                return true;
            } else if (hasCurTab() && isInProgress()
                    && (am == null || amListener == layersAM)) {
                interruptCurrentProgress();
                // A document that never finished initialising is closed rather than left half
                // loaded.
                if (!getCurTab().initialized)
                    safelyCloseActiveDoc();
                return true;
            } if (am != null) {
                // Returning false lets the open action mode handle back itself.
                return false;
            } else if (runCloseOptionsCleanup) {
                doAction(ToolAction.CloseOptionsCancel, curAType, null);
                // keepRunCloseOptionsCleanup lasts for one back press only; it is always cleared
                // here.
                if (keepRunCloseOptionsCleanup == false)
                    runCloseOptionsCleanup = false;
                keepRunCloseOptionsCleanup = false;
                return true;
            } else if (longPressed == false) {
                if (hasCurTab()) {
                    try {
                        float fitZoom = getCurTab().getFitCanvasZoom();
                        // Successive back presses first fit the image to the view, then deselect
                        // the layer, then close the document.
                        if (getCurTab().getViewZoom() != fitZoom) {
                            // the image was not fully viewed, until now, so fit it
                            getCurTab().centerAndFit();
                            getCurTab().refreshFull();
                        } else if (getCurTab().hasSelectedLayer())
                            getCurTab().selectCanvas(true);
                        else
                            safelyCloseActiveDoc();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        safelyExit();
                    }
                } else {
                    safelyExit();
                }
                return true;
            } else {
                // Key-up that follows a long press is not consumed, and the flag is cleared for
                // the next press.
                longPressed = false;
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnValue = handleBackPressed();
                break;
        }
        return returnValue;
    }

    public boolean allProjectsAreSaved() {
        boolean returnValue = false;
        if (tabs != null & tabs.size() > 0) {
            for (BEDocument doc : tabs) {
                // Null documents are skipped; with no documents everything counts as saved.
                if (doc != null && doc.saved == false) {
                    return false;
                }
            }
            returnValue = true;
        } else
            returnValue = true;
        return returnValue;
    }

    // to force exit app
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean returnValue = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Marks the press so the following key-up skips the normal back handling.
                longPressed = true;
                if (isBrowserMode() && beBrowser.canGoForward()) {
                    beBrowser.goForward();
                } else
                    safelyExit();
                break;

            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    public void safelyExit() {
        if (allProjectsAreSaved()) {
            interruptCurrentProgress();
            exit();
        } else {
            new DialogExitFragment().show(((BEActivity<?, ?, ?>) activity).getSupportFragmentManager(), null);
        }
    }

    public void exit() {
        D.w();
        if (isInLongProgress) {
            BEA.sendDebugEvent("BEFragment.exit() during long progress",
                    "progressManager=" + progressManager + ", trace=" + ErrorDescriptor.getTrace());
        }
        // The exiting flag is set before finish() so that teardown code can see the app is closing
        // on purpose.
        exiting = true;
        ((BEActivity<?, ?, ?>) activity).finish();
    }

    protected Dialog onCreateDialog(int dialogId) {
        Throwable error;
        switch (dialogId) {
            case 2:
                try {
                    if (renameActionBtn == null)
                        return null;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    View renamelayout = LayoutInflater.from(activity).inflate(R.layout.dlg_rename, null);
                    final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                    renametext.setText(renameActionBtn.getText());
                    dlg.setTitle(R.string.dlg_action_rename);
                    dlg.setView(renamelayout);
                    dlg.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            // The button tag must hold the Integer action id, which is used as the
                            // database row id.
                            String id = String.valueOf((Integer) renameActionBtn.getTag());
                            String newName = renametext.getText().toString();

                            ContentValues cv = new ContentValues();
                            cv.put("name", newName);
                            db.update("actions", id, cv);

                            renameActionBtn.setText(newName);
                        }

                    }).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                    return dlg.create();
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 3:
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    View detaillayout = LayoutInflater.from(activity).inflate(R.layout.dlg_info, null);
                    ((TextView) detaillayout.findViewById(R.id.info_text)).setText(dlg_info_message);
                    // The message is used once: it is cleared after it is shown so the next info
                    // dialog starts empty, while the title is kept.
                    dlg_info_message = "";
                    dlg.setTitle(dlg_info_title);
                    dlg.setView(detaillayout);
                    dlg.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    progress_dialog = dlg.create();
                    return progress_dialog;
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1001:
                try {
                    return AppChooser.getOpenWithDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1002:
                try {
                    return AppChooser.getInstallExtentionDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1003:
                try {
                    return AppChooser.getExtentionsListDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
            default:
                throw new IllegalArgumentException("a strange error will be raised anyway, but reason is dialog id not found: id="
                        + dialogId);
        }
        // Any failure while building a dialog is reported here and no dialog is shown.
        handleProcessError(error);
        return null;
    }

    public void updateMainMenuGroup() {
    }

    List<ChecksList.Item> clgItems;
    int clgIndex = -1;
    int clgW = 0, clgH = 0, clgX = 0, clgY = 0, clgLineH = 0, clgWLMax = 0, clgHLMax = 0;
    float clgImagesSize = 1.0F;
    String clgDstPath;
    String clgAtlasPattern;
    String clgAtlasPatternEntry;
    String clgAtlasPatternEntry9P;
    List<String> clgAtlasEntries;
    BELayer clgLayer = null;
    AssetManager am;

    public void createCollage(List<ChecksList.Item> items, int w, int h, String savePath, float imagesSize,
                              String atlasPattern, String atlasPatternEntry, String atlasPatternEntry9P) {
        // The collage state lives in fields that are reused by later collages, so every counter is
        // reset here before the first image is added.
        clgItems = items;
        clgIndex = -1;

        clgW = w;
        clgH = h;
        clgX = 0;
        clgY = 0;
        clgLineH = 0;
        // Half the canvas size is the largest an added image may be, e.g. 1024x768 gives 512x384.
        clgWLMax = clgW / 2;
        clgHLMax = clgH / 2;
        clgImagesSize = imagesSize;
        clgDstPath = savePath;

        clgAtlasPattern = atlasPattern;
        clgAtlasPatternEntry = atlasPatternEntry;
        clgAtlasPatternEntry9P = atlasPatternEntry9P;
        clgAtlasEntries = new ArrayList<>();

        toggleLayers(true);
        addDoc(t(R.string.Untitled), null, true);

        try {
            getCurTab().setSizeAndCenterView(w, h);
            getCurTab().worker.init();
            updateTitle();
            addNextImageToCollage();
        } catch (Throwable e) {
            msg("ERROR creating new collage. " + e.getMessage());
            handleProcessError(e);
        }
    }

    protected void addNextImageToCollage() {
        // clgIndex starts at -1, so the first call loads item 0. Each layer's callback calls back
        // here, so the items are processed one at a time until the list runs out, and then the
        // collage is saved.
        clgIndex++;

        // either make the collage
        if (clgIndex < clgItems.size()) {
            ChecksList.Item item = clgItems.get(clgIndex);
            int dotIndex = item.name.indexOf(".");
            boolean is9patch = item.name.indexOf(".9.") > -1;
            // The layer name is the file name up to its first dot.
            String name = item.name.substring(0, dotIndex);
            getCurTab().addLayerFromFile(item.path, false, false, name, new BEAction() {
                @Override
                public void run(Object[] o) {
                    try {
                        // The layer just loaded is taken to be the last one in the layer list.
                        clgLayer = getCurTab().getLayers().get(getCurTab().getLayers().size() - 1);
                        clgLayer.is9patch = is9patch;
                        processNewCollageLayerResize();
                    } catch (IOException e) {
                        handleProcessError(e);
                    }
                }
            });
        }

        // or save the collage
        else
            getCurTab().save(clgDstPath, null, -1, false, new Runnable1<Boolean>() {
                @Override
                public void run(Boolean success) {
                    getCurTab().selectCanvas(true);
                    // The atlas is written only after the save callback has run, so it follows the
                    // saved image.
                    saveAtlas();
                }
            });
    }

    protected void processNewCollageLayerResize() throws IOException {
        BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        int w = layer.getWidth(), h = layer.getHeight();
        if (clgImagesSize != 1.0F || w > clgW || h > clgH) {
            // 1. need resize of images

            ArrayList<AbstractCommand> cmds = new ArrayList<AbstractCommand>();
            // Each image may take at most half the canvas in each direction; for a 9-patch the
            // limit shrinks by 2 so the restored border still fits. For a 1000-wide canvas that
            // gives 500, or 498 for a 9-patch.
            int maxW = clgWLMax, maxH = clgHLMax;

            if (layer.is9patch) {
                maxW -= 2;
                maxH -= 2;
            }

            // 1.1. remove 9patch border
            if (layer.is9patch) {
                w -= 2;
                h -= 2;
                D.i("w=" + w);
                D.i("h=" + h);
                // Crop one pixel off each side to drop the 9-patch guide border, so only the
                // content is scaled. For a 102x52 source, w,h become 100x50 and the rect is
                // (1,1,101,51).
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(1, 1, w + 1, h + 1), false));
            }

            // 1.2. resize to collageImageSize
            if (clgImagesSize != 1.0F) {
                w = Math.round(w * clgImagesSize);
                h = Math.round(h * clgImagesSize);
                D.i("w=" + w);
                D.i("h=" + h);
            }

            // 1.3. resize if greater than w/2,h/2
            if (w > maxW || h > maxH) {
                float zoom = BEPainter.getZoomFit(w, h, maxW, maxH);
                // Compound assignment on int truncates the scaled value toward zero, so the fitted
                // size can come out one pixel under the float result.
                w *= zoom;
                h *= zoom;
            }
            getCurTab().layersHistory.executeNewCommand(new ResizeCommand(getCurTab(), new Rect(0, 0, w, h), false));

            // 1.4. restore 9patch border
            if (layer.is9patch) {
                w += 2;
                h += 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // Grow the canvas by one pixel on every side to make room for the 9-patch border
                // again. For 50x25 content, w,h become 52x27 and the rect is (-1,-1,51,26).
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(-1, -1, w - 1, h - 1), false));

                // get 9patch markings
                BufferedImage bmp = layer.getBitmap();
                int sl = getPadInfo(bmp, false, false, false);
                int sr = getPadInfo(bmp, false, false, true);
                int st = getPadInfo(bmp, false, true, false);
                int sb = getPadInfo(bmp, false, true, true);
                int pl = getPadInfo(bmp, true, false, false);
                int pr = getPadInfo(bmp, true, false, true);
                int pt = getPadInfo(bmp, true, true, false);
                int pb = getPadInfo(bmp, true, true, true);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);
                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                // The markings are scaled by the same factor as the image so they keep their
                // relative position. With a factor of 0.5, a pad of 10 becomes 5.
                sl = Math.round(sl * clgImagesSize);
                sr = Math.round(sr * clgImagesSize);
                st = Math.round(st * clgImagesSize);
                sb = Math.round(sb * clgImagesSize);
                pl = Math.round(pl * clgImagesSize);
                pr = Math.round(pr * clgImagesSize);
                pt = Math.round(pt * clgImagesSize);
                pb = Math.round(pb * clgImagesSize);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);
                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                // add new markings
                ArrayList<PathProp> actions = new ArrayList<PathProp>();
                SerializablePath canvasPath = new SerializablePath();
                // Row 0 and column 0 carry the stretch markings; the last row and column carry the
                // padding markings. Each line starts after the corner pixel and the leading pad.
                // With w=52, sl=10, sr=10 the top line runs from x=11 to x=41.
                drawLine(canvasPath, sl + 1, w - 1 - sr, 0, false);
                drawLine(canvasPath, st + 1, h - 1 - sb, 0, true);
                drawLine(canvasPath, pl + 1, w - 1 - pr, h - 1, false);
                drawLine(canvasPath, pt + 1, h - 1 - pb, w - 1, true);
                actions.add(new PathProp(canvasPath, 1f, Color.BLACK, false, false));
                getCurTab().layersHistory.executeNewCommand(new DrawPathCommand(getCurTab(), actions));
            }

            // The next layer is placed from this callback, so the placement runs after the queued
            // actions.
            getCurTab().runActions(cmds, new BEAction() {
                @Override
                public void run(Object[] o) {
                    processNewCollageLayer();
                }
            });
        } else {
            // 2. collage image is resized to collageImageSize
            processNewCollageLayer();
        }
    }

    // used to draw border and image markings on 9patch collage
    void drawLine(SerializablePath canvasPath, int x1, int x2, int y, boolean vertical) {
        // A zero-length segment would draw nothing, so it is stretched to one pixel.
        if (x1 == x2) x2 = x1 + 1;
        if (vertical == false) {
            canvasPath.moveTo(x1, y);
            canvasPath.lineTo(x2, y);
        } else {
            // In vertical mode the y argument is the column, and x1..x2 run along the height.
            canvasPath.moveTo(y, x1);
            canvasPath.lineTo(y, x2);
        }
    }

    protected void processNewCollageLayer() {
        BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        // Row packing: when the layer would pass the canvas width, start a new row below the
        // tallest layer seen so far. Only the width triggers a wrap, and clgLineH is never reset,
        // so it keeps the tallest height across all rows.
        if (clgX + layer.getWidth() > clgW) {
            clgX = 0;
            clgY += clgLineH;
        }
        layer.setX(clgX);
        layer.setY(clgY);
        clgX += layer.getWidth();
        clgLineH = Math.max(clgLineH, layer.getHeight());

        // 1.5. extract coordinates for atlas builder
        if (clgAtlasPatternEntry != null) {
            BufferedImage bmp = layer.getBitmap();
            int w = layer.getWidth(), h = layer.getHeight();
            int x = layer.getX(), y = layer.getY();

            int sl = getPadInfo(bmp, false, false, false);
            int sr = getPadInfo(bmp, false, false, true);
            int st = getPadInfo(bmp, false, true, false);
            int sb = getPadInfo(bmp, false, true, true);
            int pl = getPadInfo(bmp, true, false, false);
            int pr = getPadInfo(bmp, true, false, true);
            int pt = getPadInfo(bmp, true, true, false);
            int pb = getPadInfo(bmp, true, true, true);

            String entry9P = "";
            if (layer.is9patch) {
                entry9P = clgAtlasPatternEntry9P;
                entry9P = entry9P.replace("$sl", String.valueOf(sl));
                entry9P = entry9P.replace("$sr", String.valueOf(sr));
                entry9P = entry9P.replace("$st", String.valueOf(st));
                entry9P = entry9P.replace("$sb", String.valueOf(sb));
                entry9P = entry9P.replace("$pl", String.valueOf(pl));
                entry9P = entry9P.replace("$pr", String.valueOf(pr));
                entry9P = entry9P.replace("$pt", String.valueOf(pt));
                entry9P = entry9P.replace("$pb", String.valueOf(pb));

                // Atlas coordinates for a 9-patch describe the content inside the one-pixel guide
                // border, so the border is left out.
                x += 1;
                y += 1;
                w -= 2;
                h -= 2;
            }
            String entry = clgAtlasPatternEntry;
            // The name is substituted first, so a layer name that contains $w, $h, $x or $y gets
            // those parts replaced too.
            entry = entry.replace("$name", String.valueOf(layer.getName()));
            entry = entry.replace("$w", String.valueOf(w));
            entry = entry.replace("$h", String.valueOf(h));
            entry = entry.replace("$x", String.valueOf(x));
            entry = entry.replace("$y", String.valueOf(y));
            entry = entry.replace("$9patchinfo", entry9P);
            clgAtlasEntries.add(entry);
        }

        addNextImageToCollage();
    }

    // used on getting 9patch markings from image
    int getPadInfo(BufferedImage bmp, boolean lastLine, boolean vertical, boolean fromEnd) {
        int max;
        if (vertical)
            max = bmp.getHeight() - 1;
        else
            max = bmp.getWidth() - 1;
        int line = 0;
        if (lastLine)
            if (vertical)
                line = bmp.getWidth() - 1;
            else
                line = bmp.getHeight() - 1;
        if (fromEnd == false) {
            for (int i = 0; i <= max; i++) {
                int pixel = getPixel(bmp, i, line, vertical);
                // Only an exact match with opaque black counts as a marking; any other alpha or
                // colour is treated as empty.
                if (pixel == Color.BLACK)
                    return i - 1;
            }
        } else {
            for (int i = max; i >= 0; i--) {
                int pixel = getPixel(bmp, i, line, vertical);
                if (pixel == Color.BLACK)
                    return max - i - 1;
            }
        }
        return 0;
    }

    // used on getting 9patch markings from image
    int getPixel(BufferedImage bmp, int x, int y, boolean inverse) {
        // When inverse is set the axes are swapped, so the loop index walks down a column instead
        // of along a row.
        return inverse ? bmp.getPixel(y, x) : bmp.getPixel(x, y);
    }

    void saveAtlas() {
        D.i("");
        if (clgAtlasPattern != null) {
            File f = new File(clgDstPath);
            // The atlas goes next to the saved image with the same base name, e.g. /x/sheet.png
            // gives /x/sheet.atlas.
            String dstPath = f.getParent() + "/" + Str.getFileNameNoExt(f.getName()) + ".atlas";

            D.w("dstPath=" + dstPath);
            String out = clgAtlasPattern;
            out = out.replace("$filename", String.valueOf(f.getName()));
            // Entries are joined with no separator, so any line breaks must come from the entry
            // pattern itself.
            out = out.replace("$entries", Str.join("", clgAtlasEntries));

            D.w("out=" + out);
            F.saveToFile(dstPath, out);
        }
    }

    protected void show_main_toolbars() {
        curScreen = Screen.Editor;
        updateMainMenuGroup();
        assignBackKey(false);
        hideAllOptions();
        hideKeyboard();
        showLayersBarsIfNecesary();
        recreateLayerThumbsList();
        updateActionBar();
        showDoc(false);
        getBottomBar().setVisibility(View.VISIBLE);
        // The screen view is reported only after initialisation.
        if (initialised)
            A.sendScreen("/Editor");
    }

    protected TabsView<?> actions;
}
