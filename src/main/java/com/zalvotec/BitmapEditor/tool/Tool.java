/*
 * Base class for editor tools: it binds a tool to its document and fragment and offers no-op
 * touch, zoom and color hooks that subclasses override. The default draw renders all layers.
 * panAndZoom and endPanAndZoom scroll, zoom and refresh the document as the allow flags permit.
 * Target-layer helpers pick selected layers when any exist. HandleDesign paints circular handles,
 * and State is a snapshot that redraws by calling back into its tool.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvelin.appsupport.graphics.SolidPaint;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;

import java.io.IOException;
import java.util.List;

abstract public class Tool {

    /**
     * Shared paint for plain bitmap blits; set, setColor and setARGB throw an Error so this single
     * instance is not recolored, while other setters are not overridden.
     */
    public static Paint EMPTY_PAINT = new Paint() {
        final protected static String ERROR_MESSAGE = "Tool.EMPTY_PAINT is read-only and must not be changed";
        @Override
        public void set(Paint src) {
            throw new Error(ERROR_MESSAGE);
        }

        @Override
        public void setColor(int color) {
            throw new Error(ERROR_MESSAGE);
        }

        @Override
        public void setARGB(int a, int r, int g, int b) {
            throw new Error(ERROR_MESSAGE);
        }
    };


    /**
     * Gets set in constructor as new doc.frag
     */
    public BEFragment frag;

    /**
     * Each tool must know which doc it belongs to
     */
    public BEDocument doc;

    public boolean allowDraw = true;
    public boolean allowPan = true;
    public boolean allowZoom = true;

    /**
     * Static defaults for HandleDesign; every Tool constructor recolors them, inner to white and
     * outer to the theme's colorPrimary, which affects all tools.
     */
    public final static Paint DEFAULT_INNER_PAINT = new SolidPaint(0xff33b5e5).antialiased();
    public final static Paint DEFAULT_OUTER_PAINT = new SolidPaint(0x4433b5e5).antialiased();

    public Tool(BEDocument doc) {
        this.doc = doc;

        this.frag = doc.frag;

        DEFAULT_INNER_PAINT.setColor(Color.WHITE);
        DEFAULT_OUTER_PAINT.setColor(AH.getCurrentThemeAttrColor(doc.ct, R.attr.colorPrimary));

        // Runs inside the base constructor, so an override sees subclass fields before their
        // initializers run.
        initInterface(true);
    }


    public void touchStart(BEDocument doc, MotionEvent event) {
    }


    public void touchMove(BEDocument doc, MotionEvent event) {
    }

    public void touchUp(BEDocument doc, MotionEvent event) {
    }

    public void click(BEDocument doc, MotionEvent event) {
    }


    /**
     * surface coordinates where the touch started
     */
    protected float sTouchStartX, sTouchStartY;

    public void touchSingleToMultiple(BEDocument doc, MotionEvent event) {
    }


    public void onViewStateRestored()
    {
    }

    public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {

        args.draw(doc.getLayers());

    }

    /**
     * Zoom is applied only when allowed, positive and different from the current zoom; otherwise a
     * draft refresh follows if panning is allowed. Example: zoom 0 just scrolls and refreshes the
     * draft.
     */
    public void panAndZoom(BEDocument doc, float panX, float panY, float zoom) {
        if (allowPan) {
            doc.scrollSurfaceBy(panX, panY);
        }
        if (allowZoom && zoom > 0 && zoom != doc.getViewZoom()) {
            doc.setZoom(zoom, true);
        } else if (allowPan)
            doc.refreshDraft();
    }

    public void endPanAndZoom(BEDocument doc) {
        // A full refresh ends a gesture that could have moved or zoomed the view.
        if (allowPan || allowZoom)
            doc.refreshFull();
    }

    public void execute(BEDocument doc, boolean fastRender, Object[] params) {
    }

    /////////////// Extensible

    /**
     * @return selected layers or all layers
     */
    public List<BELayer> getTargetLayers() {
        return getTargetLayers(doc);
    }

    public List<BELayer> getTargetLayers(BEDocument doc) {
        // With no selection, every layer is a target.
        return doc.hasSelectedLayer() ?
                doc.getSelectedLayers() :
                doc.getLayers();
    }

    public List<BELayer> getNonTargetLayers() {
        return getNonTargetLayers(doc);
    }

    public List<BELayer> getNonTargetLayers(BEDocument doc) {
        // Returns null, not an empty list, when nothing is selected, so callers must handle null.
        return
                doc.hasSelectedLayer() ?
                        doc.getUnselectedLayers() :
                        null; // no layers left
    }


    public void onZoom(BEDocument doc) {
    }

    public void onColorChange(BEDocument doc, int newColor) {
    }

    public void clean() {
    }


    /**
     * Radii are read from doc.ct when the handle is created; null paints fall back to the
     * defaults, and the outer circle is drawn first so the inner dot sits on top.
     */
    public class HandleDesign {
        public float sOuterRadius = AH.px(doc.ct, 16);
        public float sInnerRadius = AH.px(doc.ct, 4);

        public Paint outerPaint;
        public Paint innerPaint;

        public void draw(Canvas canvas, PointF sCenter) {
            draw(canvas, sCenter.x, sCenter.y);
        }

        public void draw(Canvas canvas, float sCenterX, float sCenterY) {

            canvas.drawCircle(sCenterX, sCenterY, sOuterRadius, outerPaint != null ? outerPaint : DEFAULT_OUTER_PAINT);
            canvas.drawCircle(sCenterX, sCenterY, sInnerRadius, innerPaint != null ? innerPaint : DEFAULT_INNER_PAINT);
        }


    }

    /**
     * Snapshot linking a tool to a document; draw delegates to the tool's own draw, which receives
     * the snapshot through the draw arguments.
     */
    public static class State {
        public Tool tool;
        public BEDocument doc;

        public State(Tool tool, BEDocument doc) {
            this.tool = tool;
            this.doc = doc;
        }

        public void draw(BEDocument.DrawArgs redrawState) throws IOException {
            tool.draw(doc, redrawState);
        }


    }

    /**
     * Default snapshot with no extra fields; subclasses return richer states.
     */
    public State getCurrentState(BEDocument doc) {
        return new State(this, doc);
    }

    public void rebuildViews() {
    }

    public void initInterface(boolean init) {
    }

    public String getDebugInfo()
    {
        return null;
    }

    @Override
    public String toString() {
        return "{" + this.getClass().getSimpleName() + "}";
    }

}
