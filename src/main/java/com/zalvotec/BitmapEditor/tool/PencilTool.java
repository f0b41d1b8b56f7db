/*
 * Records freehand pencil or eraser strokes as a list of PathProp actions and previews them over
 * the document until execute commits them through a DrawPathCommand. Touch events are mapped to
 * canvas coordinates. touchStart opens an action, touchMove appends curve segments, and touchUp
 * finishes the stroke. draw composites the unselected layers, then renders the selected layers
 * plus every stroke into an offscreen bitmap kept in lastRendering. On later frames it paints only
 * the not-yet-drawn strokes or points onto that cached bitmap, tracked by two index fields. Undo
 * and redo move actions between two lists and discard the cache, while buildMenu binds the option
 * menus to the public fields.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.PathProp;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SerializablePath;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.select.AbstractSelectionTool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PencilTool extends AbstractSelectionTool implements IColoredTool {


    /**
     * Passed to the AbstractSelectionTool constructor as its outline and fill colors.
     */
    private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
    private static int SELECTION_RECT_FILL_COLOR = 0x70ffffff; // white, semi-transparent


    /**
     * Copied into each new PathProp, where drawAction uses it as the anti-alias setting.
     */
    public boolean pencilSmooth;


    /**
     * When set, new strokes are drawn with CLEAR mode and getActiveStrokeWidth reports eraserSize
     * instead of pencilSize.
     */
    public boolean pencilErase;
    /**
     * Canvas-space width; drawAction multiplies it by the view zoom.
     */
    public float pencilSize;



    public float eraserSize;
    public boolean relativeToCanvas = true;



    /**
     * Values restored by reset; the constructor overwrites both size defaults with AH.px results
     * for 15 and 30.
     */
    public boolean pencilEraseDefault = false;
    public float defaultPencilSize = 40f; // px
    public float defaultEraserSize = 60f; // px


    /**
     * canvasPaint is shared by all strokes, and drawAction resets its width, color, anti-alias and
     * xfermode before each path; round caps make a tiny tap segment render as a dot.
     */
    public PencilTool(BEDocument doc) {
        super(doc, SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
        defaultPencilSize = AH.px(doc.activity, 15f);
        defaultEraserSize = AH.px(doc.activity, 30f);
        state = new State(this, doc);
        layer = doc.getSelectedLayer();
        canvasPaint = new Paint();

        canvasPaint.setAntiAlias(true);
        canvasPaint.setDither(true);

        canvasPaint.setColor(color);
        canvasPaint.setStyle(Paint.Style.STROKE);
        canvasPaint.setStrokeJoin(Paint.Join.ROUND);
        canvasPaint.setStrokeCap(Paint.Cap.ROUND);

        lastRendering = new BEPainter.Rendering();
        relativeToCanvas = doc.hasSelectedLayer(); // if no layer selected, use entire canvas as selection

    }


    /**
     * Changes only what reset applies, not the current color.
     */
    public void setDefaultColor(int color)
    {
        defaultColor = color;
    }
    public void setDefaultPencilSize(float pencilSize)
    {
        defaultPencilSize = pencilSize;

    }


    /**
     * Assigned by buildMenu; setActiveStrokeWidth and setColor check the two menus for null before
     * touching them.
     */
    MenuBuilder mb;
    BeSeekbarMenu pencilSizeMenu;
    BeColorMenu colorMenu;
    CheckMenu eraseMenu;
    /**
     * Position reached by the incremental render: the index of the last action painted into the
     * cached bitmap and the index of its last painted control point, both -1 before the first
     * incremental pass.
     */
    protected int lastRenderedActionIndex = -1;
    protected int lastRenderingActionCPIndex = -1;
    protected BEPainter.Rendering lastRendering;
    /**
     * actions holds strokes in drawing order; actionsRedo is a stack of undone strokes whose last
     * element is the most recently undone one.
     */
    ArrayList<PathProp> actions = new ArrayList<>();
    ArrayList<PathProp> actionsRedo = new ArrayList<>();
    float ix = 0f, iy = 0f;
    BELayer layer;
    private Paint canvasPaint;
    private int color = Color.RED;
    private int defaultColor = Color.parseColor("#EC407A");
    /**
     * The stroke in progress; curActionPath keeps the previous path after touchUp so
     * startNewAction can see whether that path ended up empty.
     */
    private PathProp curAction = null;
    private SerializablePath curActionPath = null;
    private boolean hasDragged = false;
    private boolean hasDrawn = false;
    private PointF lastPoint;
    public State state;

    /**
     * Width, color, smooth and erase are captured here, so changing options mid-stroke does not
     * alter it; a fully transparent color also counts as erasing. If the previous path had no
     * control points, the last list slot is overwritten instead of appended and the redo stack is
     * kept.
     */
    private void startNewAction() {
        D.w("color=" + Integer.toHexString(color));
        hasDrawn = true;
        boolean smooth = pencilSmooth;
        boolean erase = pencilErase || color == Color.TRANSPARENT;
        boolean lastActionPathEmpty = curActionPath == null || curActionPath.getControlPoints().size() == 0;
        curActionPath = new SerializablePath();
        curAction = new PathProp(curActionPath, getActiveStrokeWidth(), color, smooth, erase);
        if (lastActionPathEmpty && actions.size() != 0) // replace empty actions
            actions.set(actions.size() - 1, curAction);
        else {
            actions.add(curAction);
            actionsRedo.clear();
        }
    }

    public float getActiveStrokeWidth() {
        // Selects the size for the current mode, so pen and eraser sizes stay separate.
        return pencilErase ? eraserSize : pencilSize;
    }

    /**
     * Writes only the active mode's size and keeps the seekbar in step.
     */
    public void setActiveStrokeWidth(float size) {
        if (pencilErase)
            eraserSize = size;
        else
            pencilSize = size;
        if (pencilSizeMenu != null)
            pencilSizeMenu.setValue(getActiveStrokeWidth()); // update sidebar ui
    }

    /**
     * Converts view coordinates through the painter, so stored paths stay in canvas space
     * regardless of zoom and scroll.
     */
    private PointF getPoint(BEDocument doc, MotionEvent event) {
        BEPainter p = doc.getPainter();
        PointF ret = new PointF(
                p.getCanvasX(event.getX()),
                p.getCanvasY(event.getY())
        );
        return ret;
    }



    @Override
    public void touchStart(BEDocument doc, MotionEvent event) {
        // A new action is started even when allowDraw is false; only touchMove and touchUp check
        // that flag.
        startNewAction();
        state.drawing = true;
        hasDragged = false;
        this.lastPoint = getPoint(doc, event);
        curActionPath.moveTo(lastPoint.x, lastPoint.y);
    }

    @Override
    public void touchMove(BEDocument doc, MotionEvent event) {
        // state.drawing is cleared by touchUp and onZoom, so moves after a zoom gesture do not
        // extend the stroke.
        if (state.drawing && allowDraw) {
            hasDragged = true;
            addPoint(getPoint(doc, event));
            doc.refreshFast();
        }
    }

    @Override
    public void touchUp(BEDocument doc, MotionEvent event) {
        // A tap without movement gets a one-pixel diagonal segment, e.g. a tap at (10,10) adds a
        // line to (11,11), which the round cap paints as a dot.
        if (!hasDragged && curActionPath != null && allowDraw) {
            curActionPath.lineTo(lastPoint.x + 1, lastPoint.y + 1);
            doc.refreshFast();
        }

        state.drawing = false;

        updateActionHistoryButtons();

    }


    /**
     * Each move appends a quadTo segment; lastPoint is kept for the tap case in touchUp.
     */
    protected void addPoint(PointF p) {
        curActionPath.quadTo(p.x, p.y);
        lastPoint = p;
    }



    @Override
    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
        // Only frames carrying this tool's State are handled here.
        if (!(args.toolState instanceof State)) return;


        BEPainter painter = args.painter;

        // layers below selected
        args.draw(doc.getUnselectedLayers());

        // The render region is the bounds of the selected layers, or the whole canvas when none is
        // selected; it is then clipped to the visible canvas part and converted to a surface pixel
        // rectangle.
        Rect cBounds;
        if (doc.hasSelectedLayer())
            cBounds = BEPainter.getLayerBounds(getTargetLayers(doc)); // single layer selected
        else cBounds = painter.getCanvasRect(); // multiple layers selected

        RectF cVisBounds = painter.getCanvasVisRectF(new RectF(cBounds));
        Rect sVisBounds = painter.getSurfaceRenderRect(cVisBounds);


        // Maps canvas coordinates to the offscreen bitmap, whose origin sits at the top-left of
        // sVisBounds on the surface.
        Matrix matrix = painter.getCanvasToSurfaceMatrix();
        matrix.postTranslate(-sVisBounds.left, -sVisBounds.top);

        // The cache is reused only if it has a painter state equal to the current one (no pan or
        // zoom since it was made), its bitmap is available, and the current stroke is fully
        // opaque. The incremental pass repaints some already-drawn segments, which leaves no
        // visible trace only with opaque color.
        boolean useLastRender = true;
        if (lastRendering.painterState == null) useLastRender = false;
        if (useLastRender && (!lastRendering.isAvailable() || !lastRendering.painterState.equals(painter.state)))
            useLastRender = false;
        if (useLastRender && (curAction == null || Color.alpha(curAction.color) != 255)) // no current action or translucent color -> no last render cache
                useLastRender = false;

        if (useLastRender) {

            LogBitmap lastBmp = lastRendering.getBitmap();
            if (actions.size() > 0) {
                Canvas lastBmpCanvas = LogBitmap.createCanvas(lastBmp);
                // Resumes at the last painted action, clamped so -1 becomes 0, and moves to the
                // next action when every point of that one was already painted. Example: index 2
                // with CP index 5 and six points in action 2 starts at action 3.
                int aiStart = Num.clamp(lastRenderedActionIndex, 0, actions.size() - 1);
                if (lastRenderingActionCPIndex == actions.get(aiStart).path.getControlPoints().size() - 1) // last action completed
                    aiStart++;
                for (int ai = aiStart; ai < actions.size(); ai++) {
                    PathProp action = actions.get(ai);
                    SerializablePath path = action.path;
                    final List<SerializablePath.ControlPoint> acp = new ArrayList<>(action.path.getControlPoints());
                    // For a partly painted action, rebuilds a temporary path from one point before
                    // the last painted one. Its first point becomes a MOVE_TO at the midpoint of
                    // the first two points, so the curve restarts where the previous quad segment
                    // ended. Example: CP index 5 starts the sublist at point 4 and moves to the
                    // midpoint of points 4 and 5.
                    if (ai == lastRenderedActionIndex && lastRenderingActionCPIndex < acp.size() - 1) {
                        path = new SerializablePath();
                        int cpiStart = Math.max(lastRenderingActionCPIndex - 1, 0);
                        CopyOnWriteArrayList<SerializablePath.ControlPoint> subList = new CopyOnWriteArrayList<>(acp.subList(cpiStart, acp.size()));
                        // A new point: the stored path's own points stay as they are.
                        subList.set(0, new SerializablePath.ControlPoint((subList.get(0).x + subList.get(1).x) / 2f,
                                (subList.get(0).y + subList.get(1).y) / 2f, SerializablePath.ControlPoint.Type.MOVE_TO));
                        path.setActions(subList);
                    }
                    drawAction(lastBmpCanvas, action, path, matrix, painter.getViewZoom());
                    // Records progress so the next frame continues from here.
                    lastRenderedActionIndex = ai;
                    lastRenderingActionCPIndex = acp.size() - 1;
                }
            }
            args.surface.drawBitmap(LogBitmap.getBitmap(lastBmp), sVisBounds.left, sVisBounds.top, EMPTY_PAINT);
        } else {


            // draw target layers
            LogBitmap bmp = painter.renderVisLayers(doc.getSelectedLayers(), cVisBounds, args.type);


            // Full render: the selected layers are drawn into a fresh bitmap and every action is
            // replayed onto it. If renderVisLayers gives null, nothing is drawn and the old cache
            // stays.
            if (bmp != null) {
                Canvas bmpCanvas = LogBitmap.createCanvas(bmp);
                for (int i = 0; i < actions.size(); i++) {
                    PathProp action = actions.get(i);
                    drawAction(bmpCanvas, action, action.path, matrix, painter.getViewZoom());
                }
                args.surface.drawBitmap(LogBitmap.getBitmap(bmp), sVisBounds.left, sVisBounds.top, EMPTY_PAINT);
                // The bitmap and a clone of the painter state become the cache that the next frame
                // compares against.
                lastRendering.setBitmap(LogBitmap.named(bmp, doc.id + ".TPr"));
                lastRendering.painterState = painter.state.clone();
            }
        }
    }

    @Override
    public void onViewStateRestored()
    {
        updateActionHistoryButtons();
    }


    @Override
    public Tool.State getCurrentState(BEDocument doc) {
        return this.state.clone();
    }

    /**
     * Transforms a copy so the stored canvas-space path is untouched. Width is scaled by zoom,
     * e.g. 40 at zoom 2 gives 80 surface pixels. CLEAR mode wipes the pixels under the path in the
     * offscreen bitmap.
     */
    public void drawAction(Canvas c, PathProp action, SerializablePath path, Matrix matrix, float zoomStroke) {
        SerializablePath visiblePath = new SerializablePath(path);
        visiblePath.transform(matrix);

        canvasPaint.setStrokeWidth(action.strokeWidth * zoomStroke);
        canvasPaint.setColor(action.color);
        canvasPaint.setAntiAlias(action.smooth);
        if (action.erase)
            canvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            canvasPaint.setXfermode(null);
        c.drawPath(visiblePath, canvasPaint);
    }

    @Override
    public void clean() {
        // Drops the cached rendering; a failure to clear is ignored.
        try {
            lastRendering.clear();
        } catch (IOException e) {
            // ignored
        }
    }

    @Override
    public void onZoom(BEDocument doc) {
        // Ends the current stroke so a zoom gesture does not keep drawing.
        state.drawing = false;

    }

    @Override
    public void execute(BEDocument doc, boolean fastRender, Object[] params) {

        // Commits the whole action list through the document's command mechanism.
        doc.executeCommand(new DrawPathCommand(doc, actions));
    }

    public boolean hasDrawn() {
        return hasDrawn;
    }


    /**
     * Moves the newest stroke onto the redo stack and clears the cache, because incremental
     * rendering can only add strokes. A clear failure goes to handleProcessError, and the refresh
     * still runs.
     */
    public void undoAction() {
        if (actions.size() > 0) {
            try {
                actionsRedo.add(actions.remove(actions.size() - 1));
                lastRendering.clear();
            } catch (IOException e) {
                doc.handleProcessError(e);
            }
            doc.refreshFast();
        }
        updateActionHistoryButtons();
    }

    public void redoAction() {
        if (actionsRedo.size() > 0) {
            try {

                // Restores the most recently undone stroke and clears the cache so the next frame
                // re-renders fully.
                actions.add(actionsRedo.remove(actionsRedo.size() - 1));
                lastRendering.clear();
            } catch (IOException e) {

                doc.handleProcessError(e);
            }
            doc.refreshFast();
        }
        updateActionHistoryButtons();
    }

    public void updateActionHistoryButtons() {
        // Returns early while no document or fragment exists; each menu item is checked for null
        // on its own.
        if (doc == null || doc.frag == null) return;
        // @todo maybe more robust than looking for the menu item
        if (doc.frag.mnuOptionsUndo != null)
            doc.frag.mnuOptionsUndo.setEnabled(actions.size() > 0);
        if (doc.frag.mnuOptionsRedo != null)
            doc.frag.mnuOptionsRedo.setEnabled(actionsRedo.size() > 0);

    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int newColor) {
        // Also syncs the color menu once buildMenu has created it.
        color = newColor;
        if (colorMenu != null)
            colorMenu.setColor(frag.activity, color, false);
        D.w("color=" + Integer.toHexString(color));
        D.printCallers();
    }

    /**
     * Restores options only; the recorded strokes are kept, and smoothing is always switched on.
     */
    public void reset(BEDocument doc) {
        color = defaultColor;
        pencilSmooth = true;
        pencilErase = pencilEraseDefault;

        pencilSize = defaultPencilSize;
        eraserSize = defaultEraserSize;
        D.w("color=" + Integer.toHexString(color));
        doc.refreshFast();
    }


    public void buildMenu(BEFragment f, final MenuToolbar tb, final MenuBuilder mb, boolean reset) {
        D.w("reset=" + reset);
        final BEFragment frag = f;

        final BEDocument tab = frag.getCurTab();

        this.mb = mb;
        // Options are reset before the menus are built so the items show the restored values.
        if (reset) {
            reset(tab);
        }

        mb.add(colorMenu = new BeColorMenu(frag.t(R.string.Color), R.drawable.ic_format_color_fill_black_24dp, color, frag.activity
                , new ColorMenu.OnColorChangedListener() {
            @Override
            public void onChanged(int newColor) {
                // Writes the field directly, bypassing setColor.
                color = newColor;
            }
        }, BEFragment.getOnShowColorPopupWindowListener(tab)))
                .add(eraseMenu = new CheckMenu(frag.t(R.string.Erase), R.drawable.ic_erase_black_24dp, pencilErase
                                , new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Switching mode makes the seekbar show the other mode's stored
                                // size.
                                pencilErase = item.isChecked();
                                pencilSizeMenu.setValue(getActiveStrokeWidth()); // update sidebar ui
                                updateVisibilities();
                                return false;
                            }
                        }, null)
                )
                .add(pencilSizeMenu = new BeSeekbarMenu(frag.t(R.string.Pencil_Size), R.drawable.ic_format_size_black_24dp
                                , frag.activity
                                , getActiveStrokeWidth(), 1, 500, false, 0, null
                                , new SeekbarMenu.OnChangedListener() {
                            @Override
                            public void onChanged(double newValue) {
                                setActiveStrokeWidth((float) newValue);
                            }
                        })
                )
                .add(new ButtonMenu(frag.t(R.string.Undo), R.drawable.ic_undo_black_24dp
                        , new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        undoAction();
                        return false;
                    }
                }, null
                ))
                .add(new MoreSubMenu()
                        .add(new ButtonMenu(frag.t(R.string.Redo), R.drawable.ic_redo_black_24dp
                                , new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                redoAction();
                                return false;
                            }
                        }, null
                        ))
                        .add(new CheckMenu(frag.t(R.string.Smooth_edges), R.drawable.ic_blur_black_24dp, pencilSmooth
                                        , new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        pencilSmooth = item.isChecked();
                                        return false;
                                    }
                                }, null
                        ))
                        .add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp,
                                new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Reset is routed through the fragment rather than calling
                                        // reset directly.
                                        frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
                                        return true;
                                    }
                                }, null))
                )
        ;


        updateVisibilities();


    }

    protected void updateVisibilities() {

        // Hidden in erase mode, where CLEAR mode ignores the paint color.
        colorMenu.setVisible(!pencilErase);


    }


    /**
     * Adds the drawing flag to the base snapshot; clone copies it into a new State bound to the
     * same tool and document.
     */
    class State extends Tool.State {
        public boolean drawing = false;

        public State(Tool tool, BEDocument doc) {
            super(tool, doc);
        }

        @Override
        public State clone() {
            State ret = new State(tool, doc);
            ret.drawing = drawing;
            return ret;
        }

        @Override
        public String toString() {
            return String.format("{PencilTool.State drawing=%s}", drawing);
        }
    }


}
