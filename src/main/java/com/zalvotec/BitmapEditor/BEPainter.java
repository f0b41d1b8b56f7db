/*
 * Maps between canvas (image) coordinates and surface (screen) pixels using a view centre and a
 * zoom, and renders document layers into an off-screen surface bitmap that is then copied to the
 * SurfaceView. drawSurface re-renders the layers only when the render type is FULL, when no canvas
 * bitmap exists, or when the visible state or any layer's state differs from the snapshot taken
 * after the last draw. It then paints background checkers, the layer bitmap, borders and a
 * mini-map into shared.surface, and updateSurface copies that bitmap onto the locked holder
 * canvas. State holds the view geometry and is cloned per painter, while SharedRenderingStore
 * holds the bitmaps and lock flags that clones share. Rendering and FilterableRendering carry a
 * layer bitmap together with its layer-relative rect and zoom, and FilterableRendering derives the
 * filtered output lazily.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.graphics.SolidPaint;
import com.solvelin.appsupport.graphics.StrokePaint;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Event4;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.filters.image.AbstractPartialBufferedImageOp;
import com.zalvotec.BitmapEditor.filters.image.AbstractTransformFilter;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles surface view initialization and drawing
 *
 * Convention:
 * (c) Canvas representation, image-based coordinates
 * (l) Layer representation, coordinates relative to a specific layer
 * (s) Screen representation, surface coordinates in pixels
 */
public class BEPainter {
	/**
	 * Theme attribute resolved to a colour in two places: in onDraw while the surface has not been
	 * drawn yet, and once in drawBackground, which caches the result in shared.surfaceBkgColor.
	 */
	private final int editorBackgroundColorRes = R.attr.editorBackgroundColor;

	protected static int nextCanvasId = 0;
	/**
	 * Each instance takes the current static counter value and then advances it, so ids follow
	 * construction order, starting at 0.
	 */
	protected int canvasId = nextCanvasId++;

	/**
	 * Static paints, shared by every painter instance; changing one affects all editors.
	 */
	protected static StrokePaint CANVAS_BORDER = new StrokePaint(Color.argb(100, 50, 50, 50), 1);
	protected static StrokePaint LAYER_BORDER = new StrokePaint(Color.argb(255, 100, 150, 200), 2);
	protected static SolidPaint MAP_SURFACE_FILL = new SolidPaint(Color.argb(90, 127, 127, 127));
	protected static StrokePaint MAP_SURFACE_STROKE = new StrokePaint(Color.argb(90, 50, 50, 50), 1).withStyle(Paint.Style.STROKE);
	protected static SolidPaint MAP_CANVAS_FILL = new SolidPaint(Color.argb(50, 255, 255, 255));
	protected static StrokePaint MAP_CANVAS_STROKE = new StrokePaint(Color.argb(90, 255, 255, 255), 1).withStyle(Paint.Style.STROKE);

	/**
	 * Stays null until rebuild() runs; canDraw, runOnceDrawingAvailable, the surface size getters
	 * and getDebugInfo all dereference it.
	 */
	protected BESurfaceView surfaceView = null;
	protected SurfaceHolder surfaceHolder = null;
	protected BEDocument doc;

	/** run once, after the next surface render */
	public Runnable onceRendering = new Runnable() { public void run() {} };
	/** fired when the surface size changes */
	public Event4<Integer,Integer,Integer,Integer> onSizeChanged = new Event4<>();
	/**
	 * Fired on every drawing-available callback from the view, unlike runOnceDrawingAvailable,
	 * whose actions run once and are then discarded.
	 */
	public Event onDrawingAvailable = new Event();
	protected ArrayList<Runnable> runOnceDrawingAvailable;

	public State state; // internal, do not use directly, use methods instead

	/**
	 * A clone() of this painter receives this same instance, so bitmaps, the lock flag and the
	 * last-render snapshot are shared between painters.
	 */
	public SharedRenderingStore shared;

	/**
	 * Set first thing in recycle(); the view callbacks check it so that late callbacks do nothing
	 * once the fields are nulled.
	 */
	public boolean recycled;

	protected SoftReference<LogBitmap> renderBmpCache;

	public BESurfaceView getSurfaceView() {
		return surfaceView;
	}

	/**
	 * doc must be assigned before shared is created, because SharedRenderingStore's field
	 * initializers read doc.id to name its bitmaps.
	 */
	public BEPainter(BEDocument doc) {
		this.doc = doc;
		state = new State();
		shared = new SharedRenderingStore();
	}

	/** Builds the surface view and attaches it to the fragment */
	public void rebuild(Context context) {
		// The anonymous subclass routes the view's size, availability and draw callbacks back into
		// this painter and its document.
		surfaceView = new BESurfaceView(context, null, doc) {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// Clearing surfaceDrawn makes onDraw paint the plain background colour again until
				// updateSurface copies a fresh bitmap at the new size.
				if(!recycled)
					shared.surfaceDrawn = false;
				super.onSizeChanged(w, h, oldw, oldh);

				// super.onSizeChanged still runs when recycled, so the view itself stays
				// consistent; only the painter bookkeeping and listeners are skipped.
				if(recycled)
					return;

				// The state size is updated before listeners run, so onSizeChanged handlers
				// already see the new surface size through the getters.
				_updateSurfaceSize(w, h);
				onSizeChanged.call(w, h, oldw, oldh);
			}

			@Override
			public void onDrawingAvailable() {
				if(!recycled) {
					if(onDrawingAvailable != null)
						onDrawingAvailable.call();

					// Queued one-shot actions run in insertion order, then the list is emptied so
					// that none of them runs twice.
					if(runOnceDrawingAvailable != null) {
						for (Runnable action : runOnceDrawingAvailable)
							action.run();
						runOnceDrawingAvailable.clear();
					}
				}
			}

			@Override
			protected void onDraw(Canvas canvas) {
				if(!shared.surfaceDrawn)
					canvas.drawColor(AH.getColorFromThemeAttr(doc.frag.activity, editorBackgroundColorRes));

				// redraw requested
				if(doc.redrawRequests != null && doc.redrawRequests.size()>0) {
					// Merges all queued requests into one refresh: the last request's tool state
					// wins, and a DRAFT type replaces only an unset type. For example, [DRAFT,
					// FAST] and [FAST, DRAFT] both give FAST, and [DRAFT, DRAFT] gives DRAFT.
					Tool.State toolState = null;
					BELayer.RenderType type = null;
					for (BEDocument.DrawArgs redrawState : doc.redrawRequests) {
						toolState = redrawState.toolState;
						if(type == null || redrawState.type != BELayer.RenderType.DRAFT) // never downgrade TYPE
							type = redrawState.type;
					}
					// The queue is cleared before the refresh runs, so requests added during
					// _aggregateRefresh remain queued for the next onDraw.
					doc.redrawRequests.clear();

					doc._aggregateRefresh(type, toolState);
				}
			}
		};
		doc.frag.onBuildSurfaceView(surfaceView);

		// Before layout the view may report 0x0; the cached state size is what
		// getSurfaceWidth/Height fall back to in that case.
		_updateSurfaceSize(surfaceView.getWidth(), surfaceView.getHeight());

		surfaceHolder = surfaceView.getHolder();
	}

	/**
	 * Drawing requires a laid-out view, a holder that has finished creating its surface, no canvas
	 * currently locked by updateSurface, and the fragment still attached.
	 */
	public boolean canDraw() {
		return surfaceView.getWidth() != 0 && surfaceView.getHeight() != 0 && !surfaceHolder.isCreating() &&
				!shared.surfaceIsLocked && doc.frag.isAdded();
	}

	public void postInvalidateSurface() {
		if(surfaceView != null)
			surfaceView.postInvalidate();
	}

	public void runOnceDrawingAvailable(Runnable action) {
		// When drawing is already available, the action runs synchronously on the caller's thread;
		// otherwise it waits for the next onDrawingAvailable callback.
		if(surfaceView.drawingAvailable)
			action.run();
		else {
			if(runOnceDrawingAvailable == null)
				runOnceDrawingAvailable = new ArrayList<>();
			runOnceDrawingAvailable.add(action);
		}
	}

	// ------- State (canvas) -------

	public boolean canvasIsAvailable() {
		// A zero or negative dimension, such as a document with no canvas size set yet, makes
		// drawSurface skip all painting.
		return getCanvasWidth() > 0 && getCanvasHeight() > 0;
	}

	public int getCanvasWidth() {
		return state.canvasWidth;
	}

	public int getCanvasHeight() {
		return state.canvasHeight;
	}

	public Rect getCanvasRect() {
		return new Rect(0, 0, getCanvasWidth(), getCanvasHeight());
	}

	public RectF getCanvasRectF() {
		return state.getCanvasRectF();
	}

	public RectF getCanvasVisRectF() {
		return state.getCanvasVisRectF();
	}

	/**
	 * Clips the given canvas-space rect to the part of the canvas currently on screen.
	 */
	public RectF getCanvasVisRectF(RectF canvasRect) {
		return Geom.intersect(canvasRect, getCanvasVisRectF());
	}

	public void setCanvasSize(int width, int height) {
		state.canvasWidth = width;
		state.canvasHeight = height;
	}

	/**
	 * Shifts the view centre by half the size change, so the content keeps its position relative
	 * to the canvas centre. For example, width 100 to 200 with viewX 50 moves viewX to 100.
	 */
	public void setCanvasSize(int width, int height, boolean preserveViewRelativeToCanvasCenter) {
		if (preserveViewRelativeToCanvasCenter) {
			state.viewX += width / 2f - state.canvasWidth / 2f;
			state.viewY += height / 2f - state.canvasHeight / 2f;
		}

		state.canvasWidth = width;
		state.canvasHeight = height;
	}

	public RectF getCanvasSurfaceRectF() {
		return state.getCanvasSurfaceRectF();
	}

	// ------- State (surface) -------

	public int getSurfaceWidth() {
		// Prefers the live view width and falls back to the size cached from onSizeChanged; it
		// throws when both are 0, so callers need a laid-out or previously sized surface.
		int w = surfaceView.getWidth();
		if(w == 0)
			w = state.surfaceWidth;
		if(w == 0)
			throw new IllegalArgumentException("Error: w="+w);
		return w;
	}

	public int getSurfaceHeight() {
		int h = surfaceView.getHeight();
		if(h == 0)
			h = state.surfaceHeight;
		if(h == 0)
			throw new IllegalArgumentException("Error: h="+h);
		return h;
	}

	/**
	 * Only the cached copy is updated here; the live view size is read directly from surfaceView
	 * elsewhere.
	 */
	protected void _updateSurfaceSize(int width, int height) {
		state.surfaceWidth = width;
		state.surfaceHeight = height;
	}

	// ------- Surface coordinates estimation -------

	/** Measured in screen pixels, starting from 0 */
	public int getSurfaceCanvasX() {
		// The surface x of canvas origin 0 is half the surface width minus viewX scaled by the
		// zoom, then rounded. For example, a width of 1000 with viewX 200 at zoom 2 gives 100. The
		// rounding keeps every canvas-to-surface conversion on a whole-pixel origin.
		return Math.round(getSurfaceWidth() / 2f - getViewX() * getViewZoom());
	}

	public int getSurfaceCanvasY() {
		return Math.round(getSurfaceHeight() / 2f - getViewY() * getViewZoom());
	}

	public Rect getSurfaceCanvasRect() {
		return Geom.round(getSurfaceCanvasRectF());
	}

	public RectF getSurfaceCanvasRectF() {
		return getSurfaceRectF(getCanvasRectF());
	}

	public Rect getSurfaceRect() { // surface rect
		return new Rect(0, 0, getSurfaceWidth(), getSurfaceHeight());
	}

	public Rect getSurfaceVisRect() {
		return Geom.round(getSurfaceRectF(getCanvasVisRectF()));
	}

	/**
	 * Clips a surface-space rect to the surface bounds (0,0 to width,height).
	 */
	public RectF getSurfaceVisRectF(RectF sRect) {
		return Geom.intersect(sRect, new RectF(getSurfaceRect()));
	}

	/**
	 * Delegates to State, which uses state.surfaceWidth/Height; the surface-side getters use the
	 * live view size instead, so the two directions agree only while the cached size matches the
	 * view.
	 */
	public float getCanvasX(float sX) {
		return state.getCanvasX(sX);
	}

	public float getCanvasY(float sY) {
		return state.getCanvasY(sY);
	}

	public RectF getCanvasRectF(RectF sRect) {
		return new RectF(getCanvasX(sRect.left), getCanvasY(sRect.top), getCanvasX(sRect.right), getCanvasY(sRect.bottom));
	}

	/**
	 * Inverse of getSurfaceLength: 20 surface pixels at zoom 4 are 5 canvas pixels.
	 */
	public float getCanvasLength(float sLength) { return sLength / state.viewZoom; }

	public PointF getCanvasPosition(PointF sPoint) {
		return new PointF(getCanvasX(sPoint.x), getCanvasY(sPoint.y));
	}

	/**
	 * Undoes getSurfaceX/Y: it first shifts by the negated canvas origin, then divides by the
	 * zoom. For example, with origin 100 at zoom 2, surface x 200 maps back to canvas x 50.
	 */
	public Matrix getSurfaceToCanvasMatrix() {
		Matrix matrix = new Matrix();

		matrix.postTranslate(-getSurfaceCanvasX(), -getSurfaceCanvasY());
		matrix.postScale(1f / state.viewZoom, 1f / state.viewZoom);

		return matrix;
	}

	/**
	 * With origin 100 and zoom 2, canvas x 50 maps to surface x 200.
	 */
	public float getSurfaceX(float cX) {
		return getViewZoom() * cX + getSurfaceCanvasX();
	}

	public float getSurfaceY(float cY) {
		return getViewZoom() * cY + getSurfaceCanvasY();
	}

	public PointF getSurfacePointF(PointF point) {
		return new PointF(getSurfaceX(point.x), getSurfaceY(point.y));
	}

	public RectF getSurfaceRectF(RectF cRect) {
		return new RectF(getSurfaceX(cRect.left), getSurfaceY(cRect.top), getSurfaceX(cRect.right), getSurfaceY(cRect.bottom));
	}

	public RectF getSurfaceRectF(Rect cRect) {
		return new RectF(getSurfaceX(cRect.left), getSurfaceY(cRect.top), getSurfaceX(cRect.right), getSurfaceY(cRect.bottom));
	}

	public Rect getSurfaceRect(RectF cRect) {
		return Geom.round(getSurfaceRectF(cRect));
	}

	public Rect getSurfaceRect(Rect cRect) {
		return Geom.round(getSurfaceRectF(cRect));
	}

	public float getSurfaceLength(float cLength) { return cLength * state.viewZoom; }

	/**
	 * Clips to the visible canvas first, so the rounded result covers only on-screen pixels and
	 * never area outside the canvas.
	 */
	public Rect getSurfaceRenderRect(RectF cRect) {
		return Geom.round(getSurfaceRectF(getCanvasVisRectF(cRect)));
	}

	public Matrix getCanvasToSurfaceMatrix() {
		return applyCanvasToSurfaceMatrix(new Matrix());
	}

	/**
	 * Because both operations are pre-concatenated, points are scaled by the zoom first and then
	 * translated by the canvas origin, matching getSurfaceX/Y. Any transform already in the passed
	 * matrix is applied after that.
	 */
	public Matrix applyCanvasToSurfaceMatrix(Matrix matrix) {
		matrix.preTranslate(getSurfaceCanvasX(), getSurfaceCanvasY());
		matrix.preScale(state.viewZoom, state.viewZoom);

		return matrix;
	}

	// ------- State (view) -------

	/** Measured in canvas pixels. Canvas coordinate shown at the surface center */
	public float getViewX() {
		return state.viewX;
	}

	/** Measured in canvas pixels. Canvas coordinate shown at the surface center */
	public float getViewY() {
		return state.viewY;
	}

	public void setView(float viewX, float viewY) {
		state.viewX = viewX;
		state.viewY = viewY;
	}

	/** zoom=1 means pixel-by-pixel rendering */
	public float getViewZoom() {
		return state.viewZoom;
	}

	/** zoom=1 means pixel-by-pixel rendering */
	public void setViewZoom(float viewZoom) { state.viewZoom = viewZoom; }

	/**
	 * Centres the view on the canvas midpoint and picks a zoom that fits the surface but does not
	 * enlarge beyond 1.
	 */
	public void centerAndFit() {
		state.viewX = state.canvasWidth / 2f;
		state.viewY = state.canvasHeight / 2f;
		state.viewZoom = getFitCanvasZoom();
	}

	/** fit in the surface, but never exceed 1 zoom (pixel-by-pixel)
	 * (pixel-by-pixel means zoom=1) */
	public float getFitCanvasZoom() {
		// For example, a 4000x3000 canvas on a 1000x1000 surface gives min(0.25, 0.333) = 0.25,
		// while a 100x100 canvas would give 10 and is capped to 1.
		float exactZoom = getZoomFit(getCanvasWidth(), getCanvasHeight(), getSurfaceWidth(), getSurfaceHeight());
		return Math.min(1, exactZoom);
	}

	/** Scrolls by a distance measured in surface pixels */
	public void scrollSurfaceBy(float sX, float sY) {
		// Converts surface distance to canvas distance; at zoom 2, a 40-pixel scroll moves the
		// view by 20 canvas pixels.
		scrollCanvasBy(sX / state.viewZoom, sY / state.viewZoom);
	}

	public void scrollCanvasBy(float cScrollX, float cScrollY) {
		// A positive scroll decreases the view centre. The clamp keeps the centre within
		// 0..canvasWidth and 0..canvasHeight, so at least part of the canvas stays at the surface
		// middle.
		state.viewX = Num.clamp(state.viewX - cScrollX, 0, state.canvasWidth);
		state.viewY = Num.clamp(state.viewY - cScrollY, 0, state.canvasHeight);
	}

	public void initDrawables() {
		// A new bitmap is allocated only when the size changed; Drawable.setBitmap recycles the
		// previous one.
		shared.surface.ensureBitmapSize(getSurfaceWidth(), getSurfaceHeight());
	}

	/** Shortcut */
	public void drawSurface(List<BELayer> layers) {
		drawSurface(layers, BELayer.RenderType.FAST);
	}

	/** Renders the layers, borders and mini-map onto the surface drawable */
	public void drawSurface(List<BELayer> layers, BELayer.RenderType type) {
		// A re-render is needed for a FULL request, when no canvas bitmap exists (first draw,
		// after clean or after an interrupted render), or when the view or any layer differs from
		// the last snapshot. Otherwise the previous layer bitmap is composited again.
		boolean stale = type == BELayer.RenderType.FULL || shared.surfaceCanvas.bmp == null || !_isRenderStateUnchanged(layers);

		// When skipped, the snapshot is not updated, so the next call compares against the older
		// state.
		if(canvasIsAvailable() && !shared.surfaceIsLocked) {
			drawBackground();

			if(stale) {
				try {
					// Passing the current bitmap lets renderLayers erase and reuse it when the
					// size matches, instead of allocating a new one.
					RenderOpts ro = new RenderOpts(type).setReusableBitmap(shared.surfaceCanvas.bmp);
					// The canvas rect is clipped to the visible area by the default RenderOpts.
					// The resulting bitmap's origin is the top-left of the visible canvas, which
					// is why it is later drawn at getSurfaceVisRect's corner.
					LogBitmap sb = renderLayers(layers, getCanvasRectF(), new Size(getSurfaceRect()), ro);
					shared.surfaceCanvas.setBitmap(sb);
				} catch (BEProgressInterruptedError pie) {
					// Dropping the bitmap makes the next drawSurface stale, so a partially drawn
					// frame is not reused after an interruption.
					shared.surfaceCanvas.setBitmap(null);
					throw pie;
				}
			}

			// Runs after rendering, so the surface bitmap matches the current size before anything
			// is composited into it.
			initDrawables();
			// The canvas bitmap is null when renderLayers received an empty size.
			if (shared.surfaceCanvas.bmp != null)
				shared.surface.draw(shared.surfaceCanvas, getSurfaceVisRect());

			// actually call "once" draw
			if (onceRendering != null) {
				// The field starts as a no-op runnable and is nulled after its first run, so a
				// later caller must assign a new runnable to get another callback.
				onceRendering.run();
				onceRendering = null;
			}

			// draw canvas border
			shared.surface.drawRectStroke(getSurfaceVisRect(), CANVAS_BORDER);

			// draw selected layer border
			BELayer selLayer = doc.getSelectedLayer();
			if (selLayer != null)
				shared.surface.drawRectStroke(getSurfaceRect(selLayer.getCanvasRectF()), LAYER_BORDER);

			// draw mini-map if necessary
			Rect canvasR = getCanvasRect();
			// getCanvasSurfaceRectF is the whole surface expressed in canvas units, not clipped to
			// the canvas. The map appears only when it is smaller in both dimensions, for example
			// a 500x400 view over a 2000x1000 canvas.
			Rect visibleCanvasR = Geom.round(getCanvasSurfaceRectF());
			if (visibleCanvasR.width() < canvasR.width() && visibleCanvasR.height() < canvasR.height())
				_drawMap();

			// The snapshot is compared by _isRenderStateUnchanged on the next call; layer states
			// are recorded in list order.
			shared.lastRenderState = state.clone();
			shared.lastRenderLayerStates = null;
			if(layers != null) {
				shared.lastRenderLayerStates = new ArrayList<>();
				for (BELayer layer : layers)
					shared.lastRenderLayerStates.add(new IELayerRenderState(layer));
			}
		}
	}

	/**
	 * Unchanged requires the same zoom, the same visible canvas rect within 0.001, the same layer
	 * count, and each layer at the same index matching its snapshot. Any reorder, addition or
	 * removal forces a re-render.
	 */
	protected boolean _isRenderStateUnchanged(List<BELayer> layers) {
		if(shared.lastRenderState == null || !shared.lastRenderState.equalsVisibility(state))
			return false;

		int countLayers = layers != null ? layers.size() : 0;
		int countLastLayers = shared.lastRenderLayerStates != null ? shared.lastRenderLayerStates.size() : 0;
		if(countLayers != countLastLayers)
			return false;

		if(countLayers > 0) {
			for(int i=0; i<countLayers; i++) {
				IELayerRenderState lastLayer = shared.lastRenderLayerStates.get(i);
				BELayer layer = layers.get(i);
				if(!lastLayer.hasSameRender(layer))
					return false;
			}
		}
		return true;
	}

	/** draw current visible canvas on a miniature square in bottom right corner */
	protected void _drawMap() {
		// The map box is 70dp square, placed 10dp from the right edge and 20dp from the bottom
		// edge.
		int mapMaxW = doc.frag.pxFromDp(70); // max width, max height
		int mapMarginX = doc.frag.pxFromDp(10);
		int mapMarginY = doc.frag.pxFromDp(20);

		// fit the canvas in a map
		float mapZoom = getZoomFit(getCanvasWidth(), getCanvasHeight(), mapMaxW, mapMaxW);
		// For example, a 2000x1000 canvas in a 140-pixel box gets mapZoom = min(0.07, 0.14) =
		// 0.07, giving a 140x70 map.
		int sMapW = (int)(getCanvasWidth() * mapZoom);
		int sMapH = (int)(getCanvasHeight() * mapZoom);

		// calculate coordinates to draw canvases
		int sMapX = getSurfaceWidth() - mapMarginX - mapMaxW + (mapMaxW - sMapW)/2; // top-left corner
		// The map is centred inside the square box; the 140x70 example is offset down by
		// (140-70)/2 = 35 pixels.
		int sMapY = getSurfaceHeight() - mapMarginY - mapMaxW + (mapMaxW - sMapH)/2; // ^^
		Rect sMapSurfaceRect = new Rect(sMapX, sMapY, sMapX + sMapW, sMapY + sMapH);

		// now fit the view in the map
		float mapViewZoom = mapZoom / getViewZoom();
		int sMapViewW = (int)Math.max(getSurfaceWidth() * mapViewZoom, 1); // at least 1px
		int sMapViewH = (int)Math.max(getSurfaceHeight() * mapViewZoom, 1);

		// Centres the view rectangle on the view centre projected into the map.
		int sMapViewX = (int)(sMapX - sMapViewW/2 + getViewX() * mapZoom);
		int sMapViewY = (int)(sMapY - sMapViewH/2 + getViewY() * mapZoom);
		Rect sMapCanvasRect = new Rect(sMapViewX, sMapViewY, sMapViewX + sMapViewW, sMapViewY + sMapViewH);

		Canvas c = shared.surface.graphics;
		c.drawRect(sMapSurfaceRect, MAP_SURFACE_STROKE);
		c.drawRect(sMapSurfaceRect, MAP_SURFACE_FILL);

		c.drawRect(sMapCanvasRect, MAP_CANVAS_STROKE);
		c.drawRect(sMapCanvasRect, MAP_CANVAS_FILL);
	}

	/**
	 * Composites every visible layer into one canvas-sized image, for example for export. A first
	 * layer that exactly covers the canvas, is visible and is fully opaque serves as the base, so
	 * no blank image is created for it.
	 */
	public BufferedImage renderCanvasOptimized() throws IOException {
		BELayer baseLayer = null;
		if (doc.getLayers().size() > 0) {
			BELayer layer = doc.getLayers().get(0);
			if (layer.isVisible() && layer.getAlpha() == 1f && layer.getX() == 0 && layer.getY() == 0 && layer.getWidth() == getCanvasWidth() && layer.getHeight() == getCanvasHeight())
				baseLayer = layer;
		}

		BufferedImage bmp;
		if (baseLayer != null && doc.getLayers().size() == 1)
			bmp = baseLayer.getBitmap();
		else {
			int nextLayerIndex = 0;
			if (baseLayer != null) {
				// With more layers, a new image is built from the base bitmap, and compositing
				// continues from the second layer.
				bmp = new BufferedImage(baseLayer.getBitmap(), doc.worker);
				nextLayerIndex = 1;
			} else {
				bmp = new BufferedImage(getCanvasWidth(), getCanvasHeight(), doc.worker);
				bmp.fillRect(0, 0, 0, getCanvasWidth(), getCanvasHeight());
			}

			// Layers are drawn bottom to top in document order, each at its own offset with its
			// overlay mode and alpha.
			for (int i = nextLayerIndex; i < doc.getLayers().size(); i++) {
				BELayer layer = doc.getLayers().get(i);
				Rectangle to = new Rectangle(0, 0, getCanvasWidth(), getCanvasHeight());
				Rectangle from = new Rectangle(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight());
				Rectangle intersection = from.intersection(to);
				// Layers entirely outside the canvas, or hidden, are skipped.
				if (intersection != null && layer.isVisible())
					bmp.drawImage(layer.getBitmap(), layer.getX(), layer.getY(), BEDocument.getOverlayComposite(layer.getOverlay(), layer.getAlpha(), doc.worker));
			}
		}

		return bmp;
	}

	/** Render only visible canvas data */
	public LogBitmap renderVisLayers(Iterable<BELayer> layers, BELayer.RenderType type) {
		return renderVisLayers(layers, getCanvasVisRectF(), type);
	}

	/** Render the requested canvas area at the current zoom */
	public LogBitmap renderVisLayers(Iterable<BELayer> layers, RectF cRect, BELayer.RenderType type) {
		return renderLayers(layers, cRect, new Size(getSurfaceRect(cRect)), new RenderOpts(type));
	}

	/**
	 * Returns null for an empty size. Otherwise it returns a bitmap of sSize whose origin is the
	 * top-left of the filtered canvas rect, with visible layers blended in order at the current
	 * zoom.
	 */
	public LogBitmap renderLayers(Iterable<BELayer> layers, RectF cRect, Size sSize, RenderOpts opts) {
		LogBitmap renderBmp;
		if(sSize.isEmpty())
			renderBmp = null;
		else {
			// Every layer rect below is expressed relative to this rect's top-left and scaled by
			// the zoom to obtain its pixel position in the output bitmap.
			RectF filteredRect = opts.getFilteredRect(this, cRect);

			// reuse rendering bitmap
			if (opts.reusableBitmap == null || opts.reusableBitmap.isRecycled() ||
					opts.reusableBitmap.getWidth() != sSize.width || opts.reusableBitmap.getHeight() != sSize.height) {
				renderBmp = LogBitmap.createBitmap(sSize.width, sSize.height, Bitmap.Config.ARGB_8888);
			} else {
				opts.reusableBitmap.eraseColor(Color.TRANSPARENT);
				renderBmp = opts.reusableBitmap;
			}

			// render layers one by one
			Canvas renderCanvas = LogBitmap.createCanvas(renderBmp);
			if (layers != null) {
				Paint paint = new Paint();
				paint.setFilterBitmap(true);

				for (BELayer layer : layers) {
					if (!layer.isVisible())
						continue;

					// render current layer (only visible part)
					FilterableRendering layerRendering = renderLayer(layer, filteredRect, opts);
					if (layerRendering == null)
						continue;

					// overlay mode and alpha
					PorterDuffXfermode pdxm = null;
					// The paint is reused across layers, so setting a null mode for overlay 0
					// resets any mode left by the previous layer.
					if (layer.getOverlay() != 0)
						pdxm = new PorterDuffXfermode(BEDocument.getOverlayMode(layer.getOverlay()));
					paint.setXfermode(pdxm);
					// Layer alpha 0..1 becomes a paint alpha of 0..255; 0.5 gives 127 after
					// truncation.
					paint.setAlpha((int)(layer.getAlpha() * 255));

					// calculate intersecting rectangles
					RectF cVisLayerRect = opts.getFilteredRect(this, layer.getCanvasRectF());
					// For example, with the filtered rect at left 100, a layer at x 150 and zoom
					// 2, the layer's visible part starts 50 canvas pixels in, which is 100 output
					// pixels.
					RectF crVisLayerRect = Geom.relative(cVisLayerRect, filteredRect);
					// The rendered rect may be smaller than the visible layer rect, for example a
					// DRAFT reuse of an older partial rendering.
					RectF crRendRect = Geom.relative(layer.getCanvasRectF(layerRendering.rect), filteredRect); // rendered area is returned relative to full layer area

					Rect srVisLayerRect = Geom.scaleRounded(crVisLayerRect, getViewZoom());
					Rect srRendRect = Geom.scaleRounded(crRendRect, getViewZoom());

					// update tiny preview
					if (layerRendering.isAvailable() && Geom.round(layerRendering.rect).contains(layer.getRect()))
						layer.tryUpdateTinyPreview(layerRendering.getBitmap());

					// fill missing by scaling tiny preview
					if(opts.type == BELayer.RenderType.DRAFT) {
						RectF lVisLayerRect = Geom.relative(cVisLayerRect, layer.getCanvasRectF());
						_fillMissing(renderCanvas, srVisLayerRect, srRendRect, layer, lVisLayerRect);
					}

					// draw it
					if (layerRendering.isAvailable())
						renderCanvas.drawBitmap(LogBitmap.getBitmap(layerRendering.getBitmap()), srRendRect.left, srRendRect.top, paint);
				}
			}
		}
		return renderBmp;
	}

	/** Fills the part of sOuterRect outside sInnerRect, from the tiny preview or with a placeholder gradient - draws on passed canvas */
	protected void _fillMissing(Canvas canvas, Rect sOuterRect, Rect sInnerRect, BELayer layer, RectF lVisLayerRect) {
		// Clipping to the outer rect minus the inner rect limits the fill to the uncovered band,
		// leaving the rendered area untouched.
		canvas.save();
		Region r = new Region(sOuterRect);
		r.op(sInnerRect, Region.Op.DIFFERENCE);
		canvas.clipRegion(r);

		Paint p = new Paint();

		LogBitmap tinyPreview = layer.getTinyPreviewBufferBmp(true);
		if(tinyPreview != null) {
			// The scale from layer pixels to preview pixels: a 64-pixel-wide preview of a
			// 640-pixel layer gives 0.1, so the layer span 100..300 maps to preview pixels 10..30.
			float ratio = (float) tinyPreview.getWidth() / layer.getWidth();
			Rect tRect = Geom.scaleRounded(lVisLayerRect, ratio);

			p.setFilterBitmap(true);
			canvas.drawBitmap(
					LogBitmap.getBitmap(layer.tinyPreviewBmp), // use entire
					tRect,
					sOuterRect, p);
		}
		else {
			// Without a preview, a dark diagonal stripe pattern with a 6-pixel period, mirrored,
			// marks the missing area.
			int c1 = 0xff333333, c2 = 0xff222222;
			int sRadius = 6;

			p.setShader(new LinearGradient(sInnerRect.left, sInnerRect.top, sInnerRect.left + sRadius, sInnerRect.top + sRadius,
					new int[]{c1, c1, c1, c2, c2, c2}, null, Shader.TileMode.MIRROR));

			canvas.drawRect(sOuterRect, p);
		}

		canvas.restore();
	}

	/**
	 * Render the visible part of a layer; for DRAFT renders a scaled copy of the last rendering is used when available
	 */
	public FilterableRendering renderLayer(BELayer layer, RectF cRect, RenderOpts opts) {
		// Returns null when the layer has no visible canvas or surface area. In DRAFT mode it
		// scales the layer's last rendering to the current zoom when that rendering overlaps the
		// view; otherwise it asks the layer to render its visible part.
		RectF filteredRect = opts.getFilteredRect(this, cRect);
		RectF cVisLayer;
		if(filteredRect != null)
			cVisLayer = Geom.intersect(layer.getCanvasRectF(), filteredRect);
		else
			cVisLayer = layer.getCanvasRectF();

		FilterableRendering rendering;
		if (Geom.area(cVisLayer) == 0)
			rendering = null;
		else {
			Rect sVisLayer = Geom.round(getSurfaceRectF(cVisLayer));

			if (Geom.area(sVisLayer) == 0)
				rendering = null;
			else {
				if (opts.type == BELayer.RenderType.DRAFT && layer.isLastRenderingAvailable()) {
					Rendering lastRendering = layer.getLastRendering();
					RectF cLastRect = layer.getCanvasRectF(lastRendering.rect);
					RectF cVisLastRect = Geom.intersect(cLastRect, cVisLayer);
					Rect sVisLastRect = getSurfaceRenderRect(cVisLastRect);
					// Finds the source pixels inside the last bitmap: the offset within the last
					// rect, scaled by the last zoom. For example, 40 canvas pixels at last zoom
					// 0.5 become 20 pixels.
					Rect srcRect = Geom.scaleRounded(Geom.relative(cVisLastRect, cLastRect), lastRendering.zoom); // as seen inside layer's bitmap
					if (Geom.area(srcRect) > 0 && Geom.area(sVisLastRect) > 0) {
						LogBitmap lastBmp = lastRendering.getBitmap();
						Size sSize = new Size(sVisLastRect);
						LogBitmap zoomBmp;
						try {
							zoomBmp = LogBitmap.createBitmap(sSize.width, sSize.height, Bitmap.Config.ARGB_8888);
						} catch(IllegalArgumentException iae) {
							BEA.sendDebugEvent("BEPainter.renderLayer() LogBitmap.createBitmap() wrong size", "iae="+ErrorDescriptor.getExceptionInfo(iae)+
									", sSize="+sSize+", sVisLastRect="+sVisLastRect+", srcRect="+srcRect+", sVisLastRect="+sVisLastRect+
									", cVisLastRect="+cVisLastRect+", cLastRect="+cLastRect+", cVisLayer="+cVisLayer+
									", lastRendering.zoom="+(lastRendering!=null?lastRendering.zoom:"?")+", lastRendering.rect="+(lastRendering!=null?lastRendering.rect:"?")+
									", getDebugInfo()="+getDebugInfo());
							throw iae;
						}
						Canvas zoomCanvas = LogBitmap.createCanvas(zoomBmp, doc.id + ".Pz");
						// If the last bitmap was recycled meanwhile, this branch is left and the
						// layer is rendered normally below.
						if(!lastBmp.isRecycled()) { // only draw if bitmap is still available
							Rect dstRect = new Rect(0, 0, sSize.width, sSize.height);
							try {
								zoomCanvas.drawBitmap(LogBitmap.getBitmap(lastBmp), srcRect, dstRect, Tool.EMPTY_PAINT);
							} catch(NullPointerException npe) {
								Bitmap b = LogBitmap.getBitmap(lastBmp);
								BEA.sendDebugEvent("BEPainter.renderLayer() zoomCanvas.drawBitmap() NullPointerException",
										"npe="+ErrorDescriptor.getExceptionInfo(npe)+
										", lastBmp="+(lastBmp!=null?lastBmp:"?")+
										", lastBmp.size="+(lastBmp!=null && b!=null ? lastBmp.getWidth()+"x"+lastBmp.getHeight():"?")+
										", lastBmp.__recycleTrace="+(LogBitmap.recordRecycleTrace?lastBmp.__recycleTrace:"-")+
										", LogBitmap.getBitmap(lastBmp)="+b+
										", srcRect="+srcRect+", dstRect="+dstRect);
								// The blank zoomed bitmap is still returned after this report;
								// recycle traces are recorded from then on.
								LogBitmap.recordRecycleTrace = true; // record recycle traces for later reports
							}

							RectF lVisLastRect = Geom.relative(cVisLastRect, layer.getCanvasRectF());
							// The result is layer-relative and tagged with the current zoom, so
							// later DRAFT reuse can scale it again.
							return new FilterableRendering(doc).setRender(zoomBmp, lVisLastRect, getViewZoom(), layer);
						}
					}
				}

				// layer.render expects the rect relative to the layer's top-left.
				RectF lVisLayer = Geom.offset(cVisLayer, -layer.getX(), -layer.getY());
				rendering = layer.render(lVisLayer, getViewZoom(), new Size(sVisLayer), opts.type, state);
			}
		}
		return rendering;
	}

	/**
	 * Copies the composed surface bitmap to the screen. surfaceIsLocked is held while the canvas
	 * is locked, which blocks drawSurface and makes canDraw false.
	 */
	protected void updateSurface() {
		if(!shared.surfaceIsLocked && shared.surface.bmp != null) {
			Canvas surfaceCanvas = null;
			try {
				surfaceCanvas = surfaceHolder.lockCanvas();

				// thread safety
				if (surfaceCanvas == null)
					return;

				shared.surfaceIsLocked = true;

				// draw surface on visible canvas
				shared.surfaceDrawn = true;
				surfaceCanvas.drawBitmap(LogBitmap.getBitmap(shared.surface.bmp), 0, 0, shared.surface.paint);

				// Invalidating triggers onDraw, which handles any redraw requests queued
				// meanwhile.
				surfaceView.postInvalidate();

			} catch(Throwable err) {
				doc.handleProcessError(err);
			} finally {
				// The lock flag is cleared only after a successful unlock; a failed unlock leaves
				// it set.
				if (surfaceCanvas != null) {
					try {
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
						shared.surfaceIsLocked = false;
					} catch (Throwable err) {}
				}
			}
		}
	}

	public int getScreenPixelAt(int sX, int sY) {
		Rect sVisRect = getSurfaceVisRect();
		// The canvas bitmap starts at the visible canvas rect's top-left, so the surface point is
		// shifted by that offset. Points outside the bitmap return 0.
		return shared.surfaceCanvas.getPixelAt(sX - sVisRect.left, sY - sVisRect.top, 0);
	}

	public void drawBackground() {
		try {
			// The background colour is resolved once and then cached in the shared store.
			if (shared.surfaceBkgColor == null)
				shared.surfaceBkgColor = AH.getColorFromThemeAttr(doc.frag.activity, editorBackgroundColorRes);
			if (shared.surface != null && shared.surface.graphics != null) {
				shared.surface.graphics.drawColor(shared.surfaceBkgColor);

				// draw transparent in canvas area
				drawCanvasCheckers(shared.surface.graphics, getSurfaceVisRect());
			}
		} catch(NullPointerException npe) {
			BEA.sendDebugEvent("BEPainter.drawBackground() NullPointerException", "npe="+ErrorDescriptor.getExceptionInfo(npe)+
					", shared="+shared+
					", shared.surface="+(shared!=null ? shared.surface : "?")+
					", shared.surface.graphics="+(shared!=null&&shared.surface!=null ? shared.surface.graphics : "?")+
					", recycled="+recycled);
			throw npe;
		}
	}

	static Paint checkersBkg = null;
	/**
	 * The checker paint is static, so it is created once and shared by all painters. Moving the
	 * shader's origin to the bounds' corner anchors the pattern to the canvas, so it scrolls with
	 * the canvas.
	 */
	protected void drawCanvasCheckers(Canvas surfaceGraphics, Rect bounds) {
		if (surfaceGraphics != null) {
			if (checkersBkg == null) {
				LogBitmap bmpTransp = LogBitmapFactory.decodeResource(surfaceView.getResources(), R.drawable.transparent);
				BitmapShader bs = new BitmapShader(LogBitmap.getBitmap(bmpTransp, "Pb"), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				checkersBkg = new Paint();
				checkersBkg.setShader(bs);
			}

			Matrix m = new Matrix();
			m.postTranslate(bounds.left, bounds.top);
			checkersBkg.getShader().setLocalMatrix(m);
			surfaceGraphics.drawRect(bounds, checkersBkg);
		}
	}

	/** Duplicate painter with its own state, sharing the surface and drawables */
	@Override
	public BEPainter clone() {
		BEPainter newPainter = new BEPainter(doc);

		newPainter.surfaceView = surfaceView;
		newPainter.surfaceHolder = surfaceHolder;
		newPainter.state = state.clone();
		newPainter.shared = shared;
		newPainter.onceRendering = onceRendering;

		return newPainter;
	}

	public static Rect getLayerBounds(Iterable<BELayer> layers) {
		// Starts inverted so that any layer widens it; with no layers, the result stays inverted
		// (left Integer.MAX_VALUE, right Integer.MIN_VALUE).
		Rect rect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for(BELayer layer : layers) {
			if (layer.getX() < rect.left) rect.left = layer.getX();
			if (layer.getY() < rect.top) rect.top = layer.getY();
			if (layer.getRight() > rect.right) rect.right = layer.getRight();
			if (layer.getBottom() > rect.bottom) rect.bottom = layer.getBottom();
		}
		return rect;
	}

	/**
	 * The largest scale at which the source fits inside the destination: 400x200 into 100x100
	 * gives min(0.25, 0.5) = 0.25.
	 */
	public static float getZoomFit(int srcW, int srcH, int dstW, int dstH) {
		return Math.min(((float) dstW) / srcW, ((float) dstH) / srcH);
	}

	/**
	 * The smallest scale at which the source covers the destination: 400x200 into 100x100 gives
	 * max(0.25, 0.5) = 0.5.
	 */
	public static float getZoomFill(int srcW, int srcH, int dstW, int dstH) {
		return Math.max(((float) dstW) / srcW, ((float) dstH) / srcH);
	}

	/** free memory related to shared resources, but not the painter itself */
	public void clean() {
		shared.surfaceCanvas.clear();
		shared.surface.clear();
	}

	public void recycle() {
		// The flag is set before anything is nulled, so view callbacks arriving during teardown
		// return early.
		recycled = true;

		// Must run before shared is released, because it uses the shared drawables.
		clean();

		doc = null;
		surfaceView = null;
		surfaceHolder = null;
		state = null;
		onceRendering = null;
		onSizeChanged = null;
		onDrawingAvailable = null;
		if(runOnceDrawingAvailable != null) {
			runOnceDrawingAvailable.clear();
			runOnceDrawingAvailable = null;
		}

		if(shared != null) {
			shared.recycle();
			shared = null;
		}
	}

	/** Information about current state size and to find out fast problems */
	public String getDebugInfo() {
		int sw = surfaceView.getWidth();
		if(sw == 0)
			sw = state.surfaceWidth;
		int sh = surfaceView.getHeight();
		if(sh == 0)
			sh = state.surfaceHeight;

		return String.format(Locale.ENGLISH, "(C=%dx%d S=%dx%d V=%.2f,%.2f@%.3f)", state.canvasWidth, state.canvasHeight, sw, sh, state.viewX, state.viewY, state.viewZoom);
	}

	/**
	 * Paints four squares of the given size inside the rect's corners.
	 */
	public void __drawCorners(Canvas c, Rect sRect, int width, int color, String msg) {
		D.e("  [" + Integer.toHexString(color) + "] " + msg + " @ " + sRect);
		SolidPaint p = new SolidPaint(color);
		// top-left
		c.drawRect(new Rect(sRect.left, sRect.top, sRect.left + width, sRect.top + width), p);
		// top-right
		c.drawRect(new Rect(sRect.right - width, sRect.top, sRect.right, sRect.top + width), p);
		// bottom-left
		c.drawRect(new Rect(sRect.left, sRect.bottom - width, sRect.left + width, sRect.bottom), p);
		// bottom-right
		c.drawRect(new Rect(sRect.right - width, sRect.bottom - width, sRect.right, sRect.bottom), p);
	}

	/**
	 * Locks the holder directly without setting surfaceIsLocked, draws one bitmap at the given
	 * alpha, then posts it.
	 */
	public void __draw(LogBitmap bmp, int x, int y, int alpha) {
		Canvas c;
		c = surfaceHolder.lockCanvas();
		Paint p = new Paint();
		p.setAlpha(alpha);
		c.drawBitmap(LogBitmap.getBitmap(bmp), x, y, p);
		surfaceHolder.unlockCanvasAndPost(c);
		surfaceView.postInvalidate();
	}

// ------- Subclasses -------

	public static class RenderOpts {
		/** Render quality type */
		public BELayer.RenderType type;
		/** final rect should be clipped to visible canvas area */
		public boolean cropToCanvas = true;
		/** final rect should be clipped to visible surface area */
		public boolean cropToSurface = true;
		/**
		 * Candidate output bitmap; renderLayers reuses it only when it is alive and exactly the
		 * requested size.
		 */
		public LogBitmap reusableBitmap;

		public RenderOpts(BELayer.RenderType type) {
			this.type = type;
		}

		public RenderOpts(BELayer.RenderType type, boolean cropToCanvas, boolean cropToSurface) {
			this.type = type;
			this.cropToCanvas = cropToCanvas;
			this.cropToSurface = cropToSurface;
		}

		/**
		 * Applies the canvas crop and then the surface crop to a copy, so the caller's rect is
		 * left unchanged.
		 */
		public RectF getFilteredRect(BEPainter painter, RectF cRect) {
			RectF intrRect = new RectF(cRect);
			if(cropToCanvas)
				intrRect = Geom.intersect(intrRect, painter.getCanvasRectF());
			if(cropToSurface)
				intrRect = Geom.intersect(intrRect, painter.getCanvasSurfaceRectF());
			return intrRect;
		}

		public RenderOpts setReusableBitmap(LogBitmap reusableBitmap) {
			this.reusableBitmap = reusableBitmap;
			return this;
		}

		@Override
		public String toString() {
			String extra;
			if(cropToCanvas && cropToSurface)
				extra = " vis:CS";
			else if(cropToCanvas)
				extra = " vis:C";
			else
				extra = " vis:S";
			return String.format("{RenderOpts %s%s}", type, extra);
		}
	}

// ------- subclasses -------

	public static int nextRenderingId = 0;


	/**
	 * An inner class whose field initializers read the outer doc.id, so it can only be created
	 * once doc is set.
	 */
	public class SharedRenderingStore {
		/** screen canvas rendering (surface) */
		public Drawable surfaceCanvas = new Drawable(doc.id+".Pc");
		public int surfaceCanvasX = 0, surfaceCanvasY = 0;
		/** surface to keep canvas render and floating objects */
		public Drawable surface = new Drawable(doc.id+".Ps");
		public Integer surfaceBkgColor = null;

		/** for renderer thread concurrency */
		public volatile boolean surfaceIsLocked = false;

		/** whether the surface was drawn since the last size change */
		protected volatile boolean surfaceDrawn = false;

		/**
		 * Snapshot for _isRenderStateUnchanged, refreshed after each drawSurface that passes the
		 * availability check.
		 */
		public State lastRenderState;
		public ArrayList<IELayerRenderState> lastRenderLayerStates;

		public void recycle() {
			surfaceCanvas = null;
			surface = null;

			if(lastRenderLayerStates != null) {
				for(IELayerRenderState lrs : lastRenderLayerStates)
					lrs.recycle();
				lastRenderLayerStates = null;
			}
		}
	}

	public class Drawable {
		public String bitmapName;

		public LogBitmap bmp;
		public Canvas graphics;
		public Paint paint = new Paint();

		public Drawable(String bitmapName) {
			this.bitmapName = bitmapName;
		}

		/**
		 * Allocates a new bitmap only when none exists or the dimensions differ.
		 */
		public void ensureBitmapSize(int width, int height) {
			if(bmp == null || bmp.getWidth() != width || bmp.getHeight() != height)
				setBitmap(LogBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		public void setBitmap(LogBitmap bmp) {
			// Passing the current bitmap does nothing. Passing null recycles and clears the old
			// one. Passing a different bitmap recycles the old one and wraps the new one, unless
			// the new one is already recycled, in which case the drawable is left empty.
			if(bmp == null || bmp != this.bmp) {
				if(this.bmp != null && this.bmp != bmp) {
					this.bmp.recycle();
					this.bmp = null;
					graphics = null;
				}

				if(bmp != null && !bmp.isRecycled()) {
					this.bmp = LogBitmap.named(bmp, bitmapName);
					graphics = LogBitmap.createCanvas(bmp);
				}
			}
		}

		/**
		 * Draws the other drawable's bitmap unscaled at the rect's top-left, using that drawable's
		 * paint.
		 */
		public void draw(Drawable drawable, Rect rect) {
			Bitmap b = LogBitmap.getBitmap(drawable.bmp);
			graphics.drawBitmap(b, rect.left, rect.top, drawable.paint);
		}

		public int getPixelAt(int x, int y, int fallbackColor) {
			return (bmp!=null && x>=0 && x<bmp.getWidth() && y>=0 && y<bmp.getHeight() ? bmp.getPixel(x, y) : fallbackColor);
		}

		public void drawRectStroke(Rect rect, Paint paint) {
			if (paint == null)
				paint = this.paint;
			// Right and bottom are extended by one pixel, so the stroke lines up with the last
			// pixel column and row: a rect of 0..10 is outlined from 0 to 11.
			int x = rect.left, y = rect.top, r = rect.right + 1, b = rect.bottom + 1;
			graphics.drawLine(x, y, r, y, paint);
			graphics.drawLine(r, y, r, b, paint);
			graphics.drawLine(x, b, r, b, paint);
			graphics.drawLine(x, y, x, b, paint);
		}

		public void recycle() {
			clear();
		}

		public void clear() {
			if(bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			graphics = null;
		}
	}

	/** Painter view state */
	public class State {
		public int surfaceWidth = 0, surfaceHeight = 0;
		public int canvasWidth, canvasHeight;
		public float viewX, viewY, viewZoom = 1;
		/**
		 * Only copied in clone, as a new list holding the same references; the layers themselves
		 * are not copied.
		 */
		public ArrayList<WeakReference<BELayer>> layers;

		@Override
		public State clone() {
			State newState = new State();

			newState.surfaceWidth = surfaceWidth;
			newState.surfaceHeight = surfaceHeight;
			newState.canvasWidth = canvasWidth;
			newState.canvasHeight = canvasHeight;
			newState.viewX = viewX;
			newState.viewY = viewY;
			newState.viewZoom = viewZoom;
			newState.layers = layers != null ? new ArrayList<>(layers) : null;

			return newState;
		}

		/**
		 * An overload that ignores layers; since it does not override Object.equals, collections
		 * and equals(Object) calls do not use it.
		 */
		public boolean equals(State state) {
			return	state.surfaceWidth == surfaceWidth && state.surfaceHeight == surfaceHeight &&
					state.canvasWidth == canvasWidth && state.canvasHeight == canvasHeight &&
					state.viewX == viewX && state.viewY == viewY && state.viewZoom == viewZoom;
		}

		public boolean equalsVisibility(State state) {
			// Zoom must match exactly, while the visible rect may differ by up to 0.001 per edge
			// before a re-render is triggered.
			return viewZoom == state.viewZoom && rectsEqual(getCanvasVisRectF(), state.getCanvasVisRectF(), 0.001f);
		}

		protected boolean rectsEqual(RectF r1, RectF r2, float epsilon) {
			return
				Num.isWithin(r1.left, r2.left, epsilon) &&
				Num.isWithin(r1.right, r2.right, epsilon) &&
				Num.isWithin(r1.top, r2.top, epsilon) &&
				Num.isWithin(r1.bottom, r2.bottom, epsilon);
		}

		public RectF getCanvasRectF() {
			return new RectF(0, 0, canvasWidth, canvasHeight);
		}

		public RectF getCanvasSurfaceRectF() {
			// The full surface expressed in canvas units; it can extend beyond the canvas,
			// including into negative values.
			return new RectF(getCanvasX(0), getCanvasY(0), getCanvasX(surfaceWidth), getCanvasY(surfaceHeight));
		}

		public float getCanvasX(float sX) {
			return (sX - getSurfaceCanvasX()) / viewZoom;
		}

		public float getCanvasY(float sY) {
			return (sY - getSurfaceCanvasY()) / viewZoom;
		}

		/**
		 * Uses this state's cached surface size, which lets a cloned snapshot compute its own
		 * visible rect independently of the live view.
		 */
		public int getSurfaceCanvasX() {
			return Math.round(surfaceWidth / 2f - viewX * viewZoom);
		}

		public int getSurfaceCanvasY() {
			return Math.round(surfaceHeight / 2f - viewY * viewZoom);
		}

		public RectF getCanvasVisRectF() {
			return Geom.intersect(getCanvasRectF(), getCanvasSurfaceRectF());
		}

		@SuppressLint("DefaultLocale")
		@Override
		public String toString() {
			return String.format("{State [%dx%d] [%.2f,%.2f:%.2f] [%dx%d]}", canvasWidth, canvasHeight, viewX, viewY, viewZoom, surfaceWidth, surfaceHeight);
		}
	}

	/**
	 * Snapshot of one layer's placement and blending, used to decide whether the last composite
	 * can be reused.
	 */
	public class IELayerRenderState {
		public WeakReference<BELayer> layerRef;
		public BELayer.State state;
		/** whether the layer's last rendering was filtered */
		public boolean withFilterPreview;

		public IELayerRenderState(BELayer layer) {
			layerRef = new WeakReference<>(layer);
			// Cloned so that later edits to the live layer state do not change the snapshot.
			state = layer.getState().clone();
			withFilterPreview = layer.lastRendering.isFiltered();
		}

		/** partial check, more acceptable (and maybe more appropriate) than perfectly matching a rendering */
		public boolean hasSameRender(BELayer layer) {
			BELayer.State layerState = layer.getState();
			boolean layerWithFilterPreview = layer.lastRendering.isFiltered();
			// Requires the same layer object and unchanged geometry, alpha, overlay and
			// visibility. A filtered rendering on either side forces a mismatch, so layers being
			// filtered are always re-rendered.
			return layer == layerRef.get() &&
					layerState.x == state.x && layerState.y == state.y &&
					layerState.width == state.width && layerState.height == state.height &&
					layerState.alpha == state.alpha && layerState.overlay == state.overlay && layerState.visible == state.visible &&
					!layerWithFilterPreview && !withFilterPreview; // filter preview/result can always change when user is filtering
		}

		public void recycle() {
			layerRef = null;
			state = null;
		}
	}


	/** Any rendering data in its more basic form */
	public static class Rendering {
		/**
		 * Ids come from a static counter shared by all renderings, in creation order.
		 */
		int renderingId = nextRenderingId++;

		public State painterState;
		/** Rendered area, relative to the layer */
		public RectF rect;

		protected LogBitmap bmp;
		/** Weak reference to layer */
		public WeakReference<BELayer> layer;
		/** Layer size when the rendering was made */
		public int layerWidth, layerHeight;
		/** Zoom factor the rendering was made with */
		public float zoom;

		public LogBitmap getBitmap() {
			return bmp;
		}

		public void setBitmap(LogBitmap bmp) throws IOException {
			_replaceBmp(bmp);
		}

		void _replaceBmp(LogBitmap bmp) {
			// The previous bitmap is recycled on replacement, so a reference to it held elsewhere
			// becomes unusable.
			if (this.bmp != null)
				this.bmp.recycle();
			this.bmp = bmp;
		}

		public boolean isAvailable() {
			return bmp != null && !bmp.isRecycled();
		}

		/**
		 * Resets bitmap, rect and zoom; a zero zoom marks a cleared rendering.
		 */
		public void clear() throws IOException {
			_replaceBmp(null);
			painterState = null;
			rect = null;
			zoom = 0;
		}
	}

	/**
	 * Holds up to four forms of one rendering: the plain bitmap, its BufferedImage copy, the
	 * filtered BufferedImage and its bitmap. Each can be rebuilt from another, and setters drop
	 * the forms that no longer match.
	 */
	public static class FilterableRendering extends Rendering {
		/** filtered result */
		protected LogBitmap fbmp;
		/** filter being applied on the bitmap */
		protected BufferedImageOp filter;
		/** unfiltered image used as filter input */
		protected BufferedImage unfiltered;
		/** filtered image */
		protected BufferedImage filtered;

		/** previous filtered image, reused as filter target when the size matches */
		protected SoftReference<BufferedImage> filteredCache;

		protected BEDocument doc;

		public FilterableRendering(BEDocument doc) {
			this.doc = doc;
		}

		/**
		 * setBitmap resets all filter-derived data. The layer must be non-null because its size is
		 * read here; null bitmaps or rects are only reported and still stored.
		 */
		public FilterableRendering setRender(LogBitmap bmp, RectF rect, float zoom, BELayer layer) {
			__debugState("setRender()");
			// DEBUG
			if(bmp == null || LogBitmap.getBitmap(bmp) == null)
				BEA.sendDebugEvent("FilterableRendering.setRender() called with empty bmp", "bmp="+bmp+", rect="+rect+", zoom="+zoom+", layer="+layer+", trace="+ErrorDescriptor.getTrace());
			if(rect == null)
				BEA.sendDebugEvent("FilterableRendering.setRender() called with null rect", "bmp="+bmp+", zoom="+zoom+", layer="+layer+", trace="+ErrorDescriptor.getTrace());

			setBitmap(bmp);
			this.rect = rect;
			this.zoom = zoom;
			this.layer = new WeakReference<>(layer);
			this.layerWidth = layer.getWidth();
			this.layerHeight = layer.getHeight();

			return this;
		}

		@Override
		public LogBitmap getBitmap() {
			__debugState("getBitmap()");
			LogBitmap fbmp;

			// Produces the filtered bitmap on demand: an unfiltered image is built from bmp if
			// needed, a target of the same size is taken from the soft cache or allocated, the
			// filter runs, and the result is converted and cached in fbmp.
			if(isFiltered()) {
				if(this.fbmp == null) {
					if(filtered == null) {
						try {
							BufferedImage unf = _getUnfiltered();
							if (filtered == null || filtered.getWidth() != unf.getWidth() || filtered.getHeight() != unf.getHeight()) {
								if(filteredCache!=null && filteredCache.get()!=null && filteredCache.get().getWidth()==unf.getWidth() && filteredCache.get().getHeight()==unf.getHeight()) {
									filtered = filteredCache.get();
									filteredCache = null;
								}
								else
									filtered = new BufferedImage(unf.getWidth(), unf.getHeight(), unf.event);
							}
							try {
								// The partial context gives the filter the zoom, the layer size in
								// rendered pixels and the rect offset. For example, zoom 0.5 with
								// an 800x600 layer and rect left 100 gives 400x300 and 50. The
								// finally block clears it so the filter does not keep this
								// rendering's context.
								if (rect != null && filter instanceof AbstractPartialBufferedImageOp) {
									((AbstractPartialBufferedImageOp) filter).setPartialRenderContext(new AbstractTransformFilter.PartialRenderContext(zoom, layerWidth * zoom, layerHeight * zoom, rect.left * zoom, rect.top * zoom, layer != null && layer.get() != null ? layer.get().getTinyPreviewBI(true) : null));
								}
								filtered = filter.filter(unf, filtered);
							} finally {
								if (rect != null && filter instanceof AbstractPartialBufferedImageOp)
									((AbstractPartialBufferedImageOp) filter).setPartialRenderContext(null);
							}
						} catch(IOException ioe) {
							// Resetting filtered lets a later call retry the filter instead of
							// using a half-written target.
							filtered = null;
							throw new RuntimeException(ioe);
						} catch(BEProgressInterruptedError pie) {
							filtered = null;
							throw pie;
						}
					}
					_replaceFbmp(filtered.getBitmap());
				}
				fbmp = this.fbmp;
			}
			else {
				// After setFiltered or setFilter drops bmp, the unfiltered bitmap is rebuilt from
				// the unfiltered image.
				if(bmp == null)
					_replaceBmp(unfiltered.getBitmap());
				fbmp = bmp;
			}
			return fbmp;
		}

		public boolean isFiltered() {
			// Any filtered output or any pending filter counts, so a rendering with a filter set
			// but not yet run is already treated as filtered.
			return fbmp != null || filtered != null || filter != null;
		}

		/** Retrieve the unfiltered bitmap, taking it from the unfiltered image if necessary */
		public LogBitmap getUnfilteredBitmap() {
			if(bmp == null)
				_replaceBmp(unfiltered.getBitmap());
			return bmp;
		}

		@Override
		public void setBitmap(LogBitmap bmp) {
			// Unlike the base method, this also discards every derived form, because they
			// described the previous bitmap.
			_replaceBmp(bmp);
			_replaceFbmp(null);
			_replaceUnfiltered(null);
			_replaceFiltered(null);
		}

		public BufferedImage getUnfiltered() {
			__debugState("getUnfiltered()");
			return _getUnfiltered();
		}

		public BufferedImage getFiltered() {
			return filtered;
		}

		public void setFiltered(BufferedImage bmpFiltered) {
			__debugState("setFiltered()");
			_replaceFiltered(bmpFiltered);
			_replaceFbmp(null);
			// bmp is dropped only when the unfiltered image exists, since it can be regenerated
			// from that image.
			if(bmp != null && unfiltered != null)
				_replaceBmp(null);
		}

		public void setFilter(BufferedImageOp filter) {
			__debugState("setFilter("+filter+")");
			this.filter = filter;
			// The old result is kept softly so the next filter run can reuse it as its target when
			// the size matches.
			filteredCache = new SoftReference<>(filtered); // cache previous filtered image
			filtered = null;
			_replaceFbmp(null);
			if(bmp != null && unfiltered != null)
				_replaceBmp(null);
		}

		BufferedImage _getUnfiltered() {
			// Converts bmp lazily; it throws when there is neither an image nor a live bitmap to
			// convert.
			if(unfiltered == null) {
				if(bmp==null)
					throw new IllegalStateException("Cannot get unfiltered when unfiltered and bmp are both null");
				else if(bmp.isRecycled())
					throw new IllegalStateException("Cannot get unfiltered when unfiltered is null and bmp is recycled");
				else {
					D.w("bmp.data="+bmp.data);
					try {
						unfiltered = new BufferedImage(bmp, doc.worker);
					} catch (IOException ioe) {
						throw new RuntimeException(ioe);
					}
				}
			}
			return unfiltered;
		}

		void _replaceUnfiltered(BufferedImage bmpUnfiltered) {
			this.unfiltered = bmpUnfiltered;
		}

		void _replaceFiltered(BufferedImage bmpFiltered) {
			filtered = bmpFiltered;
		}

		void _replaceFbmp(LogBitmap fbmp) {
			if(this.fbmp != null)
				this.fbmp.recycle();
			this.fbmp = fbmp;
		}

		@Override
		public boolean isAvailable() {
			// Any live form counts, because every other form can be derived from it.
			return (bmp!=null && !bmp.isRecycled()) || (fbmp!=null && !fbmp.isRecycled()) || (unfiltered!=null && !unfiltered.isRecycled()) || (filtered!=null && !filtered.isRecycled());
		}

		@Override
		public void clear() throws IOException {
			// Clears the filter data before the base clear recycles bmp and resets rect and zoom.
			_replaceUnfiltered(null);
			clearFiltered();
			super.clear();
		}

		public void clearFiltered() throws IOException {
			_replaceFiltered(null);
			_replaceFbmp(null);
			filter = null;
			filteredCache = null;
		}

		/**
		 * Prefixes mark each form: U plain bitmap, F filtered bitmap, BU unfiltered image, BF
		 * filtered image.
		 */
		public String getMemoryInfo() {
			StringBuffer sb = new StringBuffer();
			if(bmp != null)
				sb.append("U"+bmp.getMemoryInfo());
			if(fbmp != null)
				sb.append("F"+fbmp.getMemoryInfo());
			if(unfiltered != null)
				sb.append("BU"+unfiltered.getMemoryInfo());
			if(filtered != null)
				sb.append("BF"+filtered.getMemoryInfo());
			return sb.toString();
		}

		protected void __debugState(String msg) {
		}
	}
}
