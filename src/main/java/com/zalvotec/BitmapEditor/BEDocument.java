/*
 * Manages one open image document: the painter holds the surface and view state, the layers
 * history holds layers and undo states, and a worker thread does the actual drawing and editing.
 * Public operations wrap their work as actions queued on the worker, and results that touch the UI
 * come back through threadHandler or run at once when already on the main looper. A redraw is
 * requested by queuing a DrawArgs in redrawRequests and invalidating the surface. The initial file
 * load and queued commands wait until the painter reports drawing is available. recycle() tears
 * everything down, after which the layer getters throw and refresh does nothing.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.solvelin.appsupport.activity.BaseTabItem;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable4;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Delegates drawing and most operations to BEWorker thread.
 */
public class BEDocument extends BaseTabItem<BEFragment> {
    /**
     * Printed by toString as the number after "IEDocument".
     */
    public int id = 0; // doc id
    private BEPainter painter; // painter, surface, view props (pos, zoom)
    public BEWorker worker;
    /* file path of the document */
    public String filepath = "";
    /**
     * Cleared by the onCommandInvoked listener each time the history runs a command; this class
     * never sets it back to true.
     */
    boolean saved = false;
    /**
     * Set only by recycle(); read by checkRecycledAndThrow, hasInvalidState, toString and
     * getMemoryInfo.
     */
    boolean recycled = false;
    /**
     * Holds what ErrorDescriptor.getTrace() returned when recycle() ran.
     */
    String __recycleTrace;
    /**
     * Set inside the drawing-available handler right after the async load is started, or at once
     * when there is no file path, so it also stops a second load from starting.
     */
    public volatile boolean initialized = false; // true once the initial document load has been started
    /**
     * Fired with callAndClear by the initial load callback, so each listener runs at most once.
     */
    public Event onceDocumentLoaded = new Event();
    /* pending redraw requests */
    public CopyOnWriteArrayList<DrawArgs> redrawRequests = new CopyOnWriteArrayList<DrawArgs>();
    /* Layers and history */
    public BELayersHistory layersHistory;
    public boolean canOverwrite = false;
    public BEFragment frag; // owning fragment
    public BEViewEvents event;
    public Tool currentTool; // currently active tool
    /**
     * Delivers MSG_CALL_IEFUNC* messages whose obj is an Object[] of {BEAction, Object[] params},
     * as built by runOnMainThread.
     */
    public Handler threadHandler;
    public boolean longProcessRunning = false;

    /**
     * setWorker starts the worker before the handler, painter and history exist; frag is assigned
     * before _initLayersHistory because that method reads frag.getMaxHistoryEntries().
     */
    public BEDocument(Context context, String filePath, BEFragment activity) {
        super(activity, filePath);
        setWorker(new BEWorker(this, threadHandler, filePath));
        frag = activity;
        _initHandler();
        _initPainter(context);
        _initLayersHistory();
        currentTool = new MoveTool(this);
    }

    @Override
    public View createView() {
        // The painter's surface view is the tab's content view.
        return painter.getSurfaceView();
    }

    protected void _initHandler() {
        // A no-argument Handler binds to the looper of the thread that constructs the document,
        // and runOnMainThread relies on that being the main looper.
        this.threadHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                Object[] prm = (Object[]) msg.obj;
                try {
                    // Only the three MSG_CALL_IEFUNC* kinds are dispatched; any other what value
                    // reaches super.handleMessage alone.
                    if (msg.what == MSG_CALL_IEFUNC || msg.what == MSG_CALL_IEFUNC_PROGRESS || msg.what == MSG_CALL_IEFUNC_SINGLE)
                        if (BEDocument.hasInvalidState(BEDocument.this)) {
                            // With a null fragment the debug event is always sent; while the
                            // fragment is flagged as exiting it is not sent.
                            if (BEDocument.this.frag == null || !BEDocument.this.frag.exiting)
                                BEA.sendDebugEvent("BEDocument.$Handler.handleMessage() invalid state call", BEDocument.getStateDebugLabel(BEDocument.this, prm));
                        }
                        else ((BEAction) prm[0]).call(BEDocument.this, (Object[]) prm[1]);
                } catch (Throwable e) {
                    // Errors that F.hasIgnorableRootError reports as ignorable are dropped; all
                    // others go to handleProcessError, which also clears buffered progress
                    // messages.
                    if (!F.hasIgnorableRootError(e, BEDocument.this))
                        BEDocument.this.handleProcessError(e);
                } finally {
                    // Runs in finally, so the base handler sees every message whether the action
                    // succeeded, threw or was skipped.
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Wires two painter events to worker actions: a surface resize re-zooms the tool and repaints,
     * and the first drawing-available signal triggers the initial file load.
     */
    protected void _initPainter(final Context context) {
        final BEPainter p = new BEPainter(this);
        p.rebuild(context);
        p.onSizeChanged.addListener(new Runnable4<Integer, Integer, Integer, Integer>() {
            @Override
            public void run(Integer w, Integer h, Integer oldw, Integer oldh) {
                runOnWorkerThreadHandled(new BEAction() {
                    @Override
                    public void run() {
                        // The tool's onZoom runs before refreshFast, so the refresh captures the
                        // tool state after it has reacted to the new size.
                        if (doc.currentTool != null)
                            doc.currentTool.onZoom(doc);
                        doc.refreshFast();
                    }
                });
            }
        });
        p.onDrawingAvailable.addListener(new Runnable() {
            @Override
            public void run() {
                runOnWorkerThreadHandled(new BEAction() {
                    @Override
                    public void run() {
                        D.w();
                        // If this listener runs again after the first load started, the guard
                        // returns without loading.
                        if (initialized) return;
                        // With a null or empty path nothing is loaded, but the document is still
                        // marked initialized below.
                        if (filepath != null && filepath.length() > 0)
                            worker.addLayerFromFileAsync(filepath, true, false, null, new Runnable1<Boolean>() {
                                @Override
                                public void run(Boolean success) {
                                    // Listeners are fired on both success and failure; only a
                                    // successful load centers and fits the view.
                                    onceDocumentLoaded.callAndClear();
                                    if (success)
                                        p.centerAndFit();
                                }
                            });
                        initialized = true;
                    }
                });
            }
        });
        // The listeners capture the local p, so they work no matter when this field is assigned.
        painter = p;
    }

    /**
     * Because initialized turns true once loading starts, a callback registered after that point
     * runs at once on the caller's thread rather than waiting for the async load to finish.
     */
    public void onceDocumentLoaded(Runnable callback) {
        if (initialized) callback.run();
        else onceDocumentLoaded.addListener(callback);
    }

    /**
     * Caps undo depth at the fragment's limit, then forwards history events: state changes resize
     * the canvas and rebuild thumbnails, each command marks the document unsaved, and layer
     * additions and selection changes are passed to the fragment on the main thread.
     */
    protected void _initLayersHistory() {
        layersHistory = new BELayersHistory(this);
        layersHistory.setMaxUndoStates(frag.getMaxHistoryEntries());
        layersHistory.onStateChanged.addListener(new Runnable1<BELayersHistory.HistoryState>() {
            @Override
            public void run(BELayersHistory.HistoryState newState) {
                // The canvas size comes from the history state, so moving between states also
                // restores the dimensions stored with them; _setSize writes into that same state.
                painter.setCanvasSize(newState.canvasWidth, newState.canvasHeight, true);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.recreateLayerThumbsList();
                        frag.updateMenuHistoryItems();
                    }
                });
            }
        });
        layersHistory.onCommandInvoked.addListener(new Runnable1<AbstractCommand>() {
            @Override
            public void run(AbstractCommand command) {
                saved = false;
            }
        });
        layersHistory.onLayerAdd.addListener(new Runnable1<BELayer>() {
            @Override
            public void run(final BELayer newLayer) {
                D.printCallers();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.onAddLayer(newLayer);
                    }
                });
            }
        });
        layersHistory.onSelectedLayerChanged.addListener(new Runnable1<BELayer>() {
            @Override
            public void run(final BELayer selectedLayer) {
                D.w("selectedLayer=" + selectedLayer);
                // The redraw is queued on the thread that fired the event, before the UI update is
                // posted to the main thread.
                refreshFast();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.onTabOrDocumentLayerStateOrSelectionChanged(true, selectedLayer);
                        frag.updateLayersActionMode();
                        // The menu item may be null; when present it is enabled only while a text
                        // layer is selected.
                        if (frag.mnuLayerChangeText != null)
                            frag.mnuLayerChangeText.setEnabled(hasSelectedLayer() && getSelectedLayer().isTextLayer());
                    }
                });
            }
        });
    }

    /**
     * The fragment removes this document on the main thread.
     */
    protected void deleteIE() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                frag.deleteDoc(BEDocument.this);
            }
        });
    }

    /**
     * The fragment closes its active document on the main thread, which need not be this one.
     */
    protected void closeActiveDoc() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                frag.closeActiveDoc();
            }
        });
    }

    public void zoomToFitSelection() {
        // Skips zooming when the padded selection is already visible, adds 30% padding and
        // redraws.
        zoomToFitSelection(true, true, true);
    }

    public void zoomToFitSelectionForced() {
        // Always zooms, without padding, and redraws.
        zoomToFitSelection(false, false, true);
    }

    /**
     * Computes a fit zoom for the selection rect. Example: bounds 100x50 padded to 160x80 on an
     * 800x600 surface give min(5, 7.5) = 5, which is capped to 1; bounds 2000x1000 give min(0.4,
     * 0.6) = 0.4.
     */
    public void zoomToFitSelection(boolean noZoomIfAllVisible, boolean withPadding, boolean refresh) {
        RectF cDstBounds = getSelectionRect();
        if (withPadding)
            cDstBounds.inset(-cDstBounds.width() * .3f, -cDstBounds.height() * .3f);
        // The zoom is kept only when the padded bounds already fit inside
        // painter.getCanvasSurfaceRectF() and the caller asked for that.
        if (painter.getCanvasSurfaceRectF().contains(cDstBounds) && noZoomIfAllVisible) {
            if (refresh) refreshDraft();
            return;
        }
        float newZoom;
        newZoom = Math.min(painter.getSurfaceWidth() / cDstBounds.width(), painter.getSurfaceHeight() / cDstBounds.height());
        // The fit can zoom out but never past 1 in.
        newZoom = Math.min(1, newZoom);
        // With refresh, setZoomTo also notifies the worker and does a full redraw; otherwise only
        // the painter's center and zoom change.
        if (refresh) setZoomTo(newZoom, false, cDstBounds.centerX(), cDstBounds.centerY());
        else {
            painter.setView(cDstBounds.centerX(), cDstBounds.centerY());
            painter.setViewZoom(newZoom);
        }
    }

    public RectF getSelectionRect() {
        // With no selected layer the whole canvas rect is used.
        return hasSelectedLayer() ? getSelectedLayer().getCanvasBounds() : painter.getCanvasRectF();
    }

    /**
     * Holds a trace only when the last tool set was a MoveTool, otherwise null.
     */
    public String __setToolTrace;

    /**
     * The previous tool is cleaned before being replaced; passing the current tool again cleans it
     * and keeps it active.
     */
    public void setTool(Tool t) {
        __setToolTrace = t instanceof MoveTool ? ErrorDescriptor.getTrace() : null;
        if (currentTool != null)
            currentTool.clean();
        currentTool = t;
    }

    public void resetTool() {
        // A fresh MoveTool is the default tool, as in the constructor.
        setTool(new MoveTool(this));
    }

    /**
     * The check on the caller's thread only confirms that one step can be undone; the full count
     * is passed to layersHistory.undo on the worker.
     */
    public void undo(final int count) {
        if (layersHistory.canUndo(1)) {
            runOnWorkerThreadHandled(new Runnable() {
                @Override
                public void run() {
                    layersHistory.undo(count);
                    // A full redraw follows the undo, and then the fragment's UI is updated on the
                    // main thread.
                    refreshFull();
                    updateAfterUndoRedo();
                }

            });
        } else {
            frag.msg("Nothing to undo");
        }
    }

    protected void updateAfterUndoRedo() {
        runOnMainThread(new Runnable() {
            public void run() {
                frag.onTabOrDocumentLayerStateOrSelectionChanged(false);
                // The history command list is rebuilt only while the undo-history panel is the one
                // shown.
                if (frag.actions_options.getVisibility() == View.VISIBLE && frag.curr_action_btn == frag.undo_history)
                    frag.refreshHistoryCommands();
            }

        });
    }

    /**
     * Redo always moves forward exactly one step.
     */
    public void redo() {
        if (layersHistory.canRedo(1)) {
            runOnWorkerThreadHandled(new BEAction() {
                @Override
                public void run() {
                    layersHistory.redo(1);
                    refreshFull();
                    updateAfterUndoRedo();
                }

            });
        } else
            frag.msg("Nothing to redo");
    }

    /*
     * ## Canvas actions
     */
    public void setZoomTo(float newZoom, boolean fastRender, float centerX, float centerY) {
        // The center is set first, so the redraw started by setZoom already uses it.
        painter.setView(centerX, centerY);
        setZoom(newZoom, fastRender);
    }

    /**
     * Only an upper cap of 500 applies here; fastRender picks a draft redraw over a full one after
     * the worker is told of the zoom.
     */
    public void setZoom(float newZoom, boolean fastRender) {
        // cap the zoom level
        if (newZoom > 500)
            newZoom = 500;
        painter.setViewZoom(newZoom);
        worker.onZoom();
        if (fastRender)
            refreshDraft();
        else refreshFull();
    }

    public void addLayer(final BufferedImage bitmap, final boolean newImage, final int x, final int y) {
        // Defaults: full opacity, overlay code 0 (which getOverlayMode maps to SRC_OVER), no
        // stretching and no layer name.
        addLayer(bitmap, newImage, x, y, 1f, 0, false, null);
    }

    public void addLayer(final BufferedImage bitmap, final boolean newImage, final int x, final int y, final float alpha, final int overlay, final boolean stretchToCanvas, final String layerName) {
        // Two stages: wait until the painter can draw, then hand the work to the worker thread.
        painter.runOnceDrawingAvailable(new Runnable() {
            public void run() {
                runOnWorkerThreadHandled(new Runnable() {
                    public void run() {
                        worker.addLayer(bitmap, newImage, x, y, alpha, overlay, stretchToCanvas, layerName);
                    }

                });
            }

        });
    }

    /**
     * func is posted to the main thread with the success flag as its parameter, and a null func is
     * skipped by runOnMainThread; on success the view is centered and fitted once drawing is
     * available.
     */
    public void addLayerFromFile(final String filePath, final boolean newImage, final boolean stretchToCanvas, final String layerName, final BEAction func) {
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                worker.addLayerFromFileAsync(filePath, newImage, stretchToCanvas, layerName, new Runnable1<Boolean>() {
                    @Override
                    public void run(Boolean success) {
                        doc.runOnMainThread(func, success);
                        if (success)
                            painter.runOnceDrawingAvailable(new Runnable() {
                                @Override
                                public void run() {
                                    doc.painter.centerAndFit();
                                }

                            });
                    }

                });
            }

        });
    }

    /**
     * The tool runs on the worker, and preview tells it whether to show or commit its result.
     */
    public void doAction(final Tool tool, final boolean preview, final Object[] params) {
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                tool.execute(doc, preview, params);
            }

        });
    }

    // Actions/drawing
    public void save(final String filePath, final BEWorker.SaveFormat saveFormat, final int quality, final boolean waitForScanCompletedIfAddedToGallery, final Runnable1<Boolean> onSaved) {
        // All saving happens on the worker; onSaved is passed through to worker.save unchanged.
        runOnWorkerThreadHandled(new Runnable() {
            @Override
            public void run() {
                worker.save(filePath, saveFormat, quality, waitForScanCompletedIfAddedToGallery, onSaved);
            }

        });
    }

    public void share() {
        runOnWorkerThreadHandled(new Runnable() {
            @Override
            public void run() {
                // Sharing is delegated to the worker on its own thread.
                worker.share();
            }

        });
    }

    public void runActions(ArrayList<AbstractCommand> array) {
        // Runs the commands with no completion action.
        runActions(array, null);
    }

    public void runActions(final ArrayList<AbstractCommand> array, final BEAction func) {
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                // The worker runs the whole list, and func is passed on to it unchanged.
                worker.runActions(array, func);
            }

        });
    }

    public void setAsWallpaper() {
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                // Setting the wallpaper is done by the worker on its own thread.
                worker.setAsWallpaper();
            }

        });
    }

    /**
     * One redraw request: a render type and an optional tool state; painter and surface are filled
     * in by whoever has the tool state draw, and func is called by refresh(DrawArgs) right after
     * the request is queued.
     */
    public static class DrawArgs {
        public BELayer.RenderType type;
        /*
         * tool state to draw on the canvas, if any
         */
        public Tool.State toolState = null;
        public BEAction func;
        public BEPainter painter;
        public Canvas surface;
        public DrawArgs(BELayer.RenderType type, Tool.State toolState) {
            this.type = type;
            this.toolState = toolState;
        }

        /**
         * type stays null with this constructor until setType is called.
         */
        public DrawArgs(Tool.State toolState) {
            this.toolState = toolState;
        }

        /**
         * Returns this so it can be chained onto a constructor.
         */
        public DrawArgs setType(BELayer.RenderType rt) {
            type = rt;
            return this;
        }

        public void draw(List<BELayer> layers) {
            // Uses the painter attached to these args, so that field must be set first.
            painter.drawSurface(layers, this.type);
        }

        public void fastPreview(AbstractCommand command)
                throws java.io.IOException {
            // Draft renders skip the command preview; FAST and FULL renders re-run it through the
            // history.
            if (type != BELayer.RenderType.DRAFT)
                command.doc.layersHistory.previewCommand(command);
        }

        @Override
        public String toString() {
            return String.format("{RedrawState: %s}", this.type);
        }

        /**
         * Drops the action, tool state and painter references; type and surface are kept.
         */
        public void recycle() {
            func = null;
            toolState = null;
            painter = null;
        }
    }

    /**
     * Joins parameters with ';' and brackets nested arrays, recursing; for example {a, {b, c}}
     * becomes "a;[b;c]", and a null element is written as "null".
     */
    protected static void _appendPrmDebug(StringBuilder sb, Object[] prm) {
        for (int i = 0; i < prm.length; i++) {
            if (i > 0) sb.append(";");
            if (prm[i] instanceof Object[]) {
                sb.append('[');
                _appendPrmDebug(sb, (Object[]) prm[i]);
                sb.append(']');
            }
            else sb.append(prm[i]);
        }
    }

    public void selectLayer(BELayer l) {
        // A null layer means the canvas itself, as selectCanvas shows.
        layersHistory.setSelectedLayer(l);
    }

    public void selectCanvas(boolean refresh) {
        layersHistory.setSelectedLayer(null);
        if (refresh)
            refreshFast();
    }

    public void clearBuffers() {
        runOnWorkerThreadHandled(new Runnable() {
            @Override
            public void run() {
                // Buffer clearing runs on the worker thread.
                worker.clearBuffers();
            }

        });
    }

    public static Overlay getOverlayComposite(int overlayMode, float opacity, ProgressEvents progressEvents) {
        // Overlay takes opacity first and the mode second, the reverse of this method's
        // parameters.
        return new Overlay(opacity, overlayMode, progressEvents);
    }

    public void invalidateSurfaceView() {
        painter.postInvalidateSurface();
    }

    public void setVisibility(int visible) {
        // The surface view may be null, in which case nothing changes.
        if (painter.getSurfaceView() != null)
            painter.getSurfaceView().setVisibility(visible);
    }

    public Context getContext() {
        // The context comes from the owning fragment.
        return frag.ct;
    }

    /**
     * The base name comes from the inherited name without its last extension, else from filepath
     * without directory and extension, else from the current time. For example "/a/b/img.jpeg"
     * gives "img", and a time at hour 9, minute 5, second 7 ends in "-957", since hour, minute and
     * second are joined without separators or padding.
     */
    public void generateFilename(String dir, BEWorker.SaveFormat saveFormat) {
        String fname;
        Calendar c = Calendar.getInstance();
        if (name != null && name.length() > 0)
            fname = name.replaceFirst("\\.(\\w+)$", "");
        else if (filepath != null && filepath.length() > 0)
            fname = filepath.replaceFirst("^.*/", "").replaceFirst("\\.\\w+$", "");
        else fname = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);
        // A null format falls back to SaveFormat.DEFAULT.
        if (saveFormat == null) saveFormat = BEWorker.SaveFormat.DEFAULT;
        name = fname + "." + saveFormat.getDefaultExtension();
        filepath = dir + "/" + name;
        // Tries fname_2, fname_3 and so on until a free path is found; after fname_9999 it stops
        // and keeps that last candidate.
        for (int i = 2; i < 10000; i++)
            if (new File(filepath).exists()) {
                name = fname + "_" + i + "." + saveFormat.getDefaultExtension();
                filepath = dir + "/" + name;
            }
            else break;
    }

    /**
     * Message kinds: pending SINGLE messages are replaced in sendMsgToMainThread, and pending
     * PROGRESS messages are dropped by handleProcessError.
     */
    public static final int MSG_CALL_IEFUNC = 100, MSG_CALL_IEFUNC_PROGRESS = 101, MSG_CALL_IEFUNC_SINGLE = 102;

    public static boolean hasInvalidState(BEDocument doc) {
        // Invalid means a null document, a recycled one, no fragment, no activity, or an activity
        // that is finishing.
        return doc == null || doc.isRecycled() || doc.frag == null || doc.frag.activity == null || ((BEActivity) doc.frag.activity).isFinishing();
    }

    /* Convenience method for getting human-friendly state info */
    public static String getStateDebugLabel(BEDocument doc, Object[] prm) {
        // Parts that cannot be reached are shown as "?", so a null document or fragment is
        // allowed.
        BEFragment frag = doc != null ? doc.frag : null;
        StringBuilder sb = new StringBuilder(new StringBuilder().append("doc=").append(doc).append(", frag=").append(doc != null ? doc.frag : "?").append(", frag.exiting=").append(frag != null ? frag.exiting : "?").append(", frag.activity=").append(frag != null ? frag.activity : "?").append(", frag.activity.isFinishing()=").append(frag != null && frag.activity != null ? ((BEActivity) frag.activity).isFinishing() : "?").toString());
        if (prm != null) {
            sb.append(", prm=");
            _appendPrmDebug(sb, prm);
        }
        return sb.toString();
    }

    public void previewCommand(AbstractCommand command) {
        // A preview can later be applied with applyPreviewCommand or reverted with
        // cancelPreviewCommand.
        _runCommand(command, null, true);
    }

    public void executeCommand(AbstractCommand command) {
        // Executing records the command in history and redraws in full.
        _runCommand(command, null, false);
    }

    public void previewCommand(AbstractCommand command, Runnable onDone) {
        _runCommand(command, onDone, true);
    }

    public void executeCommand(AbstractCommand command, Runnable onDone) {
        _runCommand(command, onDone, false);
    }

    /**
     * Waits until drawing is available, then runs on the worker. A preview redraws with
     * command.previewRefreshType or, if that is null, FAST; an execution redraws FULL.
     */
    protected void _runCommand(final AbstractCommand command, final Runnable onDone, final boolean preview) {
        painter.runOnceDrawingAvailable(new Runnable() {
            @Override
            public void run() {
                runOnWorkerThreadHandled(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (preview) {
                                layersHistory.previewCommand(command);
                                if (command.previewRefreshType != null)
                                    refresh(command.previewRefreshType);
                                else refreshFast();
                            }
                            else {
                                layersHistory.executeNewCommand(command);
                                refreshFull();
                            }
                            // onDone is posted to the main thread only when the command and
                            // refresh request ran without an exception.
                            if (onDone != null) runOnMainThread(onDone);
                        } catch (java.lang.OutOfMemoryError e) {
                            frag.interruptCurrentProgress();
                            frag.dialogNotEnoughMemory();
                        } catch (Throwable e) {
                            frag.interruptCurrentProgress();
                            handleProcessError(e);
                        }
                    }
                });
            }

        });
    }

    public void applyPreviewCommand() {
        // The check runs on the caller's thread; with no preview pending the call only logs and
        // returns.
        if (layersHistory.lastPreviewCommand == null) {
            D.e("applyPreviewCommand() called without prior previewCommand()");
            D.printCallers();
            return;
        }
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                try {
                    layersHistory.applyPreviewCommand();
                } finally {
                    // The full redraw runs in finally, so the view is repainted even if applying
                    // throws.
                    refreshFull();
                }
            }

        });
    }

    public void cancelPreviewCommand() {
        runOnWorkerThreadHandled(new BEAction() {
            @Override
            public void run() {
                // The layers go back to their state before the preview, so it is redrawn.
                boolean hadPreview = layersHistory.lastPreviewCommand != null;
                // Cancel is always called; the redraw happens only when a preview existed before
                // it.
                layersHistory.cancelPreviewCommand();
                if (hadPreview) refreshFull();
            }

        });
    }

    public CopyOnWriteArrayList<BELayer> getLayers() {
        // Throws BEWorkerRecycledError after recycle() instead of reaching the history, which
        // recycle() sets to null.
        checkRecycledAndThrow();
        return layersHistory.getCurrentLayers();
    }

    public BELayer getSelectedLayer() {
        // Throws after recycle() for the same reason as getLayers.
        checkRecycledAndThrow();
        return layersHistory.getSelectedLayer();
    }


    public List<BELayer> getSelectedLayers() {
        return layersHistory.getSelectedLayers();
    }

    public ArrayList<BELayer> getUnselectedLayers() {
        // A copy of the layer list, so removing from it leaves the document's layers unchanged;
        // only the first occurrence of the selected layer is removed.
        ArrayList<BELayer> layers = new ArrayList<BELayer>(getLayers());
        layers.remove(getSelectedLayer());
        return layers;
    }

    public boolean hasSelectedLayer() {
        return getSelectedLayer() != null;
    }

    /**
     * Coordinates are truncated toward zero, and Rect.contains excludes the right and bottom
     * edges, so a point exactly at getRight() is outside the layer.
     */
    public BELayer getTopmostLayerContainingPoint(PointF coords) {
        int x = (int) coords.x;
        int y = (int) coords.y;
        // The last list entry is treated as the topmost, so the scan runs from the end; hidden and
        // deleted layers are skipped.
        for (int layerIndex = getLayers().size() - 1; layerIndex >= 0; layerIndex--) { // topmost first
            BELayer lay = getLayers().get(layerIndex);
            if (lay.isVisible() && !lay.isDeleted()) {
                Rect r = new Rect(lay.getX(), lay.getY(), lay.getRight(), lay.getBottom());
                if (r.contains(x, y)) {
                    return lay;
                }
            }
        }
        return null;
    }

    /* create list from layer selection indexes */
    public List<BELayer> getLayersByPos(List<Integer> selectedLayerIndexes) {
        // Indexes outside the list are skipped silently, duplicates are kept, and the result
        // follows the order of the input indexes.
        CopyOnWriteArrayList<BELayer> layers = getLayers();
        List<BELayer> layersList = new ArrayList<BELayer>();
        for (Integer layerIndex : selectedLayerIndexes) {
            if (layerIndex >= 0 && layerIndex < layers.size()) {
                layersList.add(layers.get(layerIndex));
            }
        }
        return layersList;
    }

    public void onStartLongProgress() {
        // Sent as a PROGRESS message so handleProcessError can drop it if an error happens before
        // it is delivered.
        runOnMainThread(MSG_CALL_IEFUNC_PROGRESS, new BEAction() {
            @Override
            public void run() {
                frag.onStartLongProgress();
            }

        });
    }

    public void onEndLongProgress() {
        // Also a PROGRESS message, dropped the same way when an error happens first.
        runOnMainThread(MSG_CALL_IEFUNC_PROGRESS, new BEAction() {
            @Override
            public void run() {
                frag.onEndLongProgress();
            }

        });
    }

    public boolean isInProgress() {
        return frag.isInProgress();
    }

    public PointF getCanvasPosition(PointF coords) {
        return painter.getCanvasPosition(coords);
    }

    protected void _aggregateRefresh(final BELayer.RenderType type, final Tool.State toolState) {
        // pending messages of this type are replaced by newer ones
        runOnWorkerThreadHandled(MSG_CALL_IEFUNC_SINGLE, new BEAction() {
            @Override
            public void run() {
                if (BEDocument.hasInvalidState(doc)) {
                    BEA.sendDebugEvent("BEDocument._aggregateRefresh() invalid state call", new StringBuilder("doc=").append(doc).append(", doc.frag=").append(doc != null ? doc.frag : "?").append(", doc.frag.activity=").append(doc != null && doc.frag != null ? doc.frag.activity : "?").append(", type=").append(type).append(", toolState=").append(toolState).toString());
                    return;
                }
                if (!painter.canDraw()) return;
                try {
                    BEPainter pp = painter.clone();
                    pp.initDrawables();
                    DrawArgs drawArgs = (new DrawArgs(type, toolState)).setType(type);
                    if (drawArgs.toolState != null) {
                        drawArgs.painter = pp;
                        drawArgs.surface = pp.shared.surface.graphics;
                        drawArgs.toolState.draw(drawArgs);
                    }
                    else pp.drawSurface(getLayers(), drawArgs.type);
                    pp.updateSurface();
                    painter.postInvalidateSurface();
                } catch (Throwable e) {
                    if (!F.hasIgnorableRootError(e, doc))
                        handleProcessError(e, false);
                    frag.interruptCurrentProgress();
                }
            }

        });
    }

    public void refreshDraft() {
        refresh(BELayer.RenderType.DRAFT);
    }

    public void refreshFast() {
        refresh(BELayer.RenderType.FAST);
    }

    public void refreshFull() {
        refresh(BELayer.RenderType.FULL);
    }

    public void refresh(BELayer.RenderType type) {
        // After recycle() frag is null, so refresh requests are ignored.
        if (frag == null) return;
        // The tool state is captured at request time, not when the redraw happens.
        Tool.State toolState = currentTool != null ? currentTool.getCurrentState(this) : null;
        DrawArgs arg = new DrawArgs(type, toolState);
        refresh(arg);
    }

    /*
     * queues a redraw request and invalidates the surface
     */
    public void refresh(DrawArgs redrawState) {
        if (frag == null) return;
        redrawRequests.add(redrawState);
        painter.postInvalidateSurface();
        // func is called at once on the caller's thread with null parameters, after the request is
        // queued.
        if (redrawState.func != null)
            redrawState.func.call(this, null);

    }

    public BEPainter.FilterableRendering getLayerVisRendering(BELayer layer, BELayer.RenderType type) {
        // Only the part of the layer inside the visible canvas rect is rendered.
        return painter.renderLayer(layer, painter.getCanvasVisRectF(), new BEPainter.RenderOpts(type));
    }

    boolean pickColorOnNextDraw = false;

    void pickColorOnNextDraw(final int sX, final int sY) {
        D.e("pickColorOnNextDraw(" + sX + ", " + sY + ")");
        pickColorOnNextDraw = true;
        // Replaces any earlier onceRendering runnable; the flag makes it act only once, sampling
        // the screen pixel at (sX, sY) and passing it to worker.onColorChange.
        painter.onceRendering = new Runnable() {
            public void run() {
                if (!pickColorOnNextDraw) return;
                pickColorOnNextDraw = false;
                worker.onColorChange(painter.getScreenPixelAt(sX, sY));
            }

        };
    }

    public BEPainter getPainter() {
        return painter;
    }

    public int getWidth() {
        return painter.getCanvasWidth();
    }

    public int getHeight() {
        return painter.getCanvasHeight();
    }

    public void setSize(int w, int h) {
        _setSize(w, h, false);
    }

    public void setSize(int w, int h, boolean maintainView) {
        _setSize(w, h, maintainView);
    }

    public void setSizeAndCenterView(int w, int h) {
        _setSize(w, h, false);
        // The view centers on the middle of the new canvas; for 801x600 that is (400.5, 300).
        painter.setView((float) w / 2, (float) h / 2);
    }

    /**
     * The size is written straight into the current history state without recording a command, so
     * it is not an undo step by itself.
     */
    protected void _setSize(int w, int h, boolean maintainView) {
        painter.setCanvasSize(w, h, maintainView);
        BELayersHistory.HistoryState hs = layersHistory.getCurrentState();
        hs.canvasWidth = w;
        hs.canvasHeight = h;
    }

    // currently works for the currently selected layer
    public float getLayerX(float screenX) {
        // Canvas x minus the selected layer's x; for example canvas x 150 with a layer at x 100
        // gives 50. A layer must be selected.
        return painter.getCanvasX(screenX) - getSelectedLayer().getX();
    }

    public float getLayerY(float screenY) {
        return painter.getCanvasY(screenY) - getSelectedLayer().getY();
    }

    protected void setWorker(BEWorker worker) {
        (this.worker = worker).start();
    }

    protected void sendMsg(final int action, Object message) {
        // Message.obtain takes a message from Android's pool instead of allocating one.
        android.os.Message msg = android.os.Message.obtain();
        msg.what = action;
        msg.obj = message;
        threadHandler.sendMessage(msg);
    }

    /**
     * With no worker the action is dropped silently; this overload passes no message kind.
     */
    public void runOnWorkerThreadHandled(Runnable func) {
        if (worker != null)
            worker.runOnWorkerThreadHandled(func);
    }

    public void runOnWorkerThreadHandled(BEAction func, Object... prms) {
        // BEAction calls default to the MSG_CALL_IEFUNC kind.
        if (worker != null)
            worker.runOnWorkerThreadHandled(MSG_CALL_IEFUNC, func, prms);
    }

    public void runOnWorkerThreadHandled(int msgType, BEAction func, Object... prms) {
        if (worker != null)
            worker.runOnWorkerThreadHandled(msgType, func, prms);
    }

    public void runOnMainThread(final Runnable func) {
        // A null Runnable is ignored; otherwise it is wrapped in a BEAction so it can travel
        // through the handler.
        if (func == null) return;
        runOnMainThread(new BEAction() {
            @Override
            public void run() {
                func.run();
            }

        });
    }

    public <T> void runOnMainThread(final Runnable1<T> func, final T arg0) {
        // The argument is captured here and passed when the wrapper runs.
        if (func == null) return;
        runOnMainThread(new BEAction() {
            @Override
            public void run() {
                func.run(arg0);
            }

        });
    }

    public void runOnMainThread(BEAction func, Object... prms) {
        runOnMainThread(MSG_CALL_IEFUNC, func, prms);
    }

    /*
     * msgType = one of MSG_CALL_IEFUNC* constants; pending
     * MSG_CALL_IEFUNC_SINGLE messages are replaced by newer ones
     */
    public void runOnMainThread(int msgType, BEAction func, Object... prms) {
        // On the main looper the action runs at once, ahead of any queued messages; otherwise it
        // is packed as {func, prms}, which handleMessage unpacks as prm[0] and prm[1].
        if (func != null)
            if (Looper.myLooper() == Looper.getMainLooper()) func.call(this, prms);
            else sendMsgToMainThread(msgType, new Object[]{func, prms});
    }

    public void sendMsgToMainThread(int action, Object message) {
        // Removing queued messages of the same kind first leaves at most one pending SINGLE
        // message.
        if (action == MSG_CALL_IEFUNC_SINGLE) threadHandler.removeMessages(action);
        sendMsg(action, message);
    }

    /**
     * Only Critical gets extra handling in this class; all levels are passed to the worker.
     */
    public enum MemoryTrimLevel {
        Low,
        Medium,
        High,
        Critical,
    }

    public void trimMemory(final MemoryTrimLevel level) {
        runOnWorkerThreadHandled(new Runnable() {
            @Override
            public void run() {
                worker.trimMemory(level);
            }

        });
        // System.gc() is requested on the caller's thread at once, without waiting for the
        // worker's trim.
        if (level == MemoryTrimLevel.Critical)
            System.gc();
    }

    protected void checkRecycledAndThrow() {
        if (recycled)
            throw new BEWorkerRecycledError();
    }

    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Sets recycled first, so getters throw from then on, and clears frag, so refresh stops; then
     * the history, painter and redraw requests are recycled, the worker is recycled and
     * interrupted, and the queued handler messages are removed.
     */
    public void recycle() {
        __recycleTrace = ErrorDescriptor.getTrace();
        recycled = true;
        frag = null;
        event = null;
        if (layersHistory != null) {
            layersHistory.recycle();
            layersHistory = null;
        }
        if (currentTool != null) {
            currentTool = null;
        }
        if (painter != null)
            painter.recycle();
        painter = null;
        if (redrawRequests != null) {
            for (DrawArgs da : redrawRequests)
                da.recycle();
            redrawRequests.clear();
            redrawRequests = null;
        }
        if (worker != null) {
            worker.recycle();
            worker.interrupt();
        }
        if (threadHandler != null) {
            try {
                // Also clears messages whose what is 0, besides the three MSG_CALL_IEFUNC* kinds.
                threadHandler.removeMessages(0);
                threadHandler.removeMessages(MSG_CALL_IEFUNC);
                threadHandler.removeMessages(MSG_CALL_IEFUNC_PROGRESS);
                threadHandler.removeMessages(MSG_CALL_IEFUNC_SINGLE);
            } catch (Throwable e) {
                BEA.sendDebugEvent("BEDocument.recycle() looper cleanup error", "e=" + ErrorDescriptor.getExceptionInfo(e));
            }
            threadHandler = null;
        }
    }

    public void handleProcessError(Throwable e) {
        // A refresh is allowed by default.
        handleProcessError(e, true);
    }

    public void handleProcessError(Throwable e, boolean allowRefresh) {
        if (threadHandler != null)
            threadHandler.removeMessages(MSG_CALL_IEFUNC_PROGRESS); // remove any already buffered progress events
        if (frag != null) {
            if (frag.isInProgress()) {
                // A fast redraw happens only while the fragment shows progress and the caller
                // allows it; with no fragment nothing is reported.
                if (allowRefresh) refreshFast();
            }
            frag.handleProcessError(e);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // For example {IEDocument 3 "a.png" history=... RECYCLED}; the history part shows "?" once
        // it has been recycled.
        return String.format("{IEDocument %d \"%s\" history=%s%s}", id, name, layersHistory != null ? layersHistory.getMemoryInfo() : "?", recycled ? " RECYCLED" : "");
    }

    /**
     * Comma-separated memory info per layer, then ";H" and the history info, with '?' in its place
     * when the history is gone.
     */
    public String getMemoryInfo() {
        StringBuffer sb = new StringBuffer();
        List<BELayer> layers = getLayers();
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(layers.get(i).getMemoryInfo());
        }
        sb.append(";H" + (layersHistory != null ? layersHistory.getMemoryInfo() : '?'));
        if (recycled) sb.append("!!RECYCLED!!");
        return sb.toString();
    }

    public float getViewZoom() {
        return painter.getViewZoom();
    }

    public void centerAndFit() {
        // View operations from here down pass straight to the painter.
        painter.centerAndFit();
    }

    public void scrollSurfaceBy(float dx, float dy) {
        painter.scrollSurfaceBy(dx, dy);
    }

    public float getFitCanvasZoom() {
        return painter.getFitCanvasZoom();
    }

    public BESurfaceView getSurfaceView() {
        return painter.getSurfaceView();
    }

    public Rect getCanvasRect() {
        return painter.getCanvasRect();
    }

    public static PorterDuff.Mode getOverlayMode(int mode) {
        // Codes 2 to 16 map to specific PorterDuff modes, for example 9 to MULTIPLY; any other
        // code, including 0 and 1, falls back to SRC_OVER.
        return mode == 2 ? PorterDuff.Mode.DARKEN : mode == 3 ? PorterDuff.Mode.DST : mode == 4 ? PorterDuff.Mode.DST_ATOP : mode == 5 ? PorterDuff.Mode.DST_IN : mode == 6 ? PorterDuff.Mode.DST_OUT : mode == 7 ? PorterDuff.Mode.DST_OVER : mode == 8 ? PorterDuff.Mode.LIGHTEN : mode == 9 ? PorterDuff.Mode.MULTIPLY : mode == 10 ? PorterDuff.Mode.SCREEN : mode == 11 ? PorterDuff.Mode.SRC : mode == 12 ? PorterDuff.Mode.SRC_ATOP : mode == 13 ? PorterDuff.Mode.SRC_IN : mode == 14 ? PorterDuff.Mode.SRC_OUT : mode == 15 ? PorterDuff.Mode.SRC_OVER : mode == 16 ? PorterDuff.Mode.XOR : PorterDuff.Mode.SRC_OVER;
    }

    public static int getOverlay(int index) {
        // Out-of-range indexes return code 0.
        return index >= 0 && index < AllOverlays.length ? AllOverlays[index] : 0;
    }

    public static int getOverlayIndex(int mode) {
        // The inverse of getOverlay; for example mode 9 gives index 8, and a code not in the
        // table, such as 1, gives -1.
        for (int i = 0; i < AllOverlayNames.length; i++)
            if (getOverlay(i) == mode) return i;
        return -1;
    }

    /**
     * Parallel arrays of 16 entries each: the code and display name at the same index belong
     * together, so both must be edited in step.
     */
    public static final int[] AllOverlays = new int[]{0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    public static final String[] AllOverlayNames = new String[]{"Overlay", "Darken", "Background", "Background atop", "Background in", "Background out", "Background over", "Lighten",
            "Multiply", "Screen",
            "Layer", "Layer atop", "Layer in", "Layer out", "Layer over", "Xor",};
}
