/*
 * Represents one layer of a bitmap editor document: its image, position, size, alpha, overlay,
 * name and visibility live in a swappable State, and the layer turns that image into screen
 * renderings, tiny previews and list thumbnails. render() keeps its result in lastRendering and
 * either rescales the requested region of the layer bitmap or reuses the previous pixels and
 * scales only the newly exposed strips. Replacing the bitmap, directly or through setState with a
 * different bitmap instance, drops the rendering and tiny previews and rebuilds the thumbnail.
 * List item updates are posted through doc.runOnMainThread, so the UI changes after the calling
 * method returns.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BELayer {
	/**
	 * Static counter shared by every layer; each construction, clones included, takes its current
	 * value as layerId and advances it, so ids follow creation order.
	 */
	public static int nextLayerId = 0;
	public int layerId = nextLayerId++;
	
	/**
	 * Set to SRC in init so drawn pieces replace destination pixels, alpha included, instead of
	 * blending over the black fill in _renderFastPadding.
	 */
	Paint drawMissingPaint = new Paint();
	
	public BEDocument doc;

	public State state;
		
	
	/**
	 * Non-null marks a text layer; updateThumb then shows a text icon instead of scaled pixels.
	 */
	public TextProp textProp = null;
	
	public boolean is9patch = false;
	
	public BELayer(int x, int y, float alpha, int overlay, String name, BufferedImage bitmap, BEDocument doc) {
		init(x, y, alpha, overlay, name, bitmap, doc);
	}
	public BELayer(int x, int y, BufferedImage bitmap, BEDocument doc) {
		init(x, y, 1, 0, null, bitmap, doc);
	}
	public BELayer(BufferedImage bitmap, BEDocument doc) {
		init(0, 0, 1, 0, null, bitmap, doc);
	}
	/**
	 * doc must be assigned before setState, because setState calls updateThumb, which reads
	 * doc.frag and doc.getLayers().
	 */
	protected void init(int x, int y, float alpha, int overlay, String name, BufferedImage bitmap, BEDocument doc) {
		if(bitmap == null)
			throw new IllegalArgumentException("Layer can not be created from null bitmap");

		drawMissingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		this.lastRendering = new BEPainter.FilterableRendering(doc);
		
		this.doc = doc;
		
		
		// this.state is still null here, so setState skips _setBitmap and only builds the
		// thumbnail.
		State state = new State();
		state.x = x;
		state.y = y;
		state.alpha = alpha;
		state.overlay = overlay;
		state.name = name;
		state.bmp = bitmap;
		state.width = bitmap.getWidth();
		state.height = bitmap.getHeight();
		
		setState(state);
	}

	// the bitmap of the current state, optionally cloned
	public BufferedImage getBitmap(boolean clone) throws IOException {
		BufferedImage out;
		if(clone) {
			try {
				doc.worker.onStartProgress("Duplicating original layer", -1);
				// clone new instance of bitmap (for example for preview creating or filter applying)
				out = new BufferedImage(state.bmp, doc.worker);
			}
			finally {	
				doc.worker.onEndProgress("Duplicating original layer");
			}
		}
		else
			out = state.bmp;
		return out;
	}
	public BufferedImage getBitmap() {
		return state.bmp;
	}

	/**
	 * new instance, which lives somewhere else (usually copy)
	 * @param bitmap
	 */
	public void setBitmap(BufferedImage bitmap) {
		_setBitmap(bitmap);
	}
	/**
	 * Width and height are taken from the new bitmap; the rendering and tiny previews are dropped
	 * because they were built from the old pixels.
	 */
	protected void _setBitmap(BufferedImage bitmap) {
		if(bitmap == null)
			throw new IllegalArgumentException("can not set Null bitmap");
		state.bmp = bitmap;
		state.width = state.bmp.getWidth();
		state.height = state.bmp.getHeight();
		recycleBuffers();
		clearTinyPreview();
		updateThumb();
		doc.frag.onTabOrDocumentLayerStateOrSelectionChanged(false);
	}
	

	/**
	 * The filter gets a null destination and its result replaces the layer bitmap through
	 * _setBitmap.
	 */
	public void applyFilter(BufferedImageOp filter) throws IOException {
		_setBitmap(filter.filter(state.bmp, null));
	}
	
	/**
	 * Right and bottom are inclusive here (minus 1): x=10, width=4 gives left 10 and right 13,
	 * while getCanvasRectF gives right 14.
	 */
	public RectF getCanvasBounds() {
		return new RectF(state.x, state.y, state.x + state.width - 1, state.y + state.height - 1);
	}
	public RectF getScreenBounds() {
		return doc.getPainter().getSurfaceRectF(this.getCanvasBounds());
	}
	public RectF getBounds() {
		return new RectF(0, 0, state.width, state.height);
	}

	public BEPainter.Rendering getLastRendering() {
		return lastRendering;
	}
	/**
	 * Created once in init; render and setLastRendering update it in place instead of replacing
	 * it.
	 */
	BEPainter.FilterableRendering lastRendering;
	public boolean isLastRenderingAvailable() {
		return lastRendering != null && lastRendering.isAvailable();
	}
	
	/**
	 * FULL always enters the re-render branch, DRAFT skips re-rendering when only the crop
	 * changed, and FAST patches the cached rendering.
	 */
	public enum RenderType {
		FULL,
		FAST,
		DRAFT;
	}

	/**
	 * returns the rendering of this layer for the given frame, reusing the cached rendering when possible
	 * @param lRect layer rectangle which must be filled
	 * @param zoom zoom
	 * @param sSize size of rendered object on screen
	 * @param type rendering type; DRAFT keeps the cached rendering when only the crop changed
	 * @param painterState painter state stored with the rendering
	 * @return
	 */
	public BEPainter.FilterableRendering render(RectF lRect, float zoom, Size sSize, RenderType type, BEPainter.State painterState) {

		if(sSize.isEmpty())
			throw new IllegalArgumentException("Invalid sSize");
		if(lRect.width() <= 0 || lRect.height() <= 0)
			throw new IllegalArgumentException("Invalid lRect");
		if(zoom <= 0)
			throw new IllegalArgumentException("Invalid zoom");
		
		// Decision trace: with no rendering or a different zoom, the region is rescaled in full.
		// With the same zoom but a moved crop, or with type FULL, FAST and FULL go through
		// _renderFastPadding and fall back to a full rescale on any Throwable, while DRAFT returns
		// the old rendering unchanged.
		boolean lastRenderingNoneAvailable = !lastRendering.isAvailable();

		boolean cropChanged = !Geom.equal(lRect, lastRendering.rect);
		boolean zoomChanged = zoom != lastRendering.zoom;

		if(lastRenderingNoneAvailable || type == RenderType.FULL || cropChanged || zoomChanged) {
			
			if(lastRenderingNoneAvailable || zoomChanged)
				_renderFull(lRect, zoom, sSize);
			else {
				if(type != RenderType.DRAFT) {
					try {
						_renderFastPadding(lRect, zoom, sSize);
					}
					catch(Throwable e) {
						_renderFull(lRect, zoom, sSize);
					}
				}
			}
		}
		
		// The painter state is stored even when nothing was re-rendered.
		lastRendering.painterState = painterState;
		lastRendering.__debugState("AFTER getRenderedBitmap()");
		
		return lastRendering;
	}

	/**
	 * Builds a new screen-sized image: fills it black, draws the previous rendering shifted by the
	 * crop offset times zoom, then scales only the uncovered strips. Example: at zoom 2, with the
	 * old left at 10 and the new left at 7, drawX = round(3*2) = 6, and the left strip is ceil(6)
	 * = 6 px wide at dx 0.
	 */
	protected void _renderFastPadding(RectF lRect, float zoom, Size sSize) throws IOException {
		
		LogBitmap newRenderBmp = LogBitmap.createBitmap(sSize.width, sSize.height, Bitmap.Config.ARGB_8888);

		Canvas canvas = LogBitmap.createCanvas(newRenderBmp);

		RectF lLastRect = lastRendering.rect;	
		Rect lRectInt = Geom.floor(lRect);
		Rect lLastRectInt = Geom.floor(lLastRect);

		int drawX = Math.round((lLastRect.left - lRect.left) * zoom);
		int drawY = Math.round((lLastRect.top - lRect.top) * zoom);

		canvas.drawColor(0xFF000000);

		LogBitmap lastRenderUnscaledBmp = lastRendering.getUnfilteredBitmap();
		canvas.drawBitmap(LogBitmap.getBitmap(lastRenderUnscaledBmp), drawX, drawY, drawMissingPaint);

		// fill the strips around the previous rendering that it does not cover
		int drawMidX = (int) Math.floor((lLastRect.left - lRect.left) * zoom);
		
		// Above zoom 1 the float edges are compared; otherwise the floored edges are, so at zoom
		// 0.5 a left edge moving from 10.3 to 10.7 floors to 10 both times and adds no strip.
		if(zoom > 1 ? lRect.left < lLastRect.left : lRectInt.left < lLastRectInt.left) {
			int dw = (int) Math.ceil((lLastRect.left - lRect.left) * zoom);
			int dh = (int) Math.ceil(lRect.height() * zoom);
			RectF r = new RectF(lRect.left, lRect.top, lLastRect.left, lRect.bottom);
			_fillMissingRect(canvas, r, zoom, 0, 0, dw, dh);
		}
				
		// The right strip is drawn flush with the right edge of the output, at sSize.width - dw.
		if(zoom > 1 ? lRect.right > lLastRect.right : lRectInt.right > lLastRectInt.right) {
			int dw = (int) Math.ceil((lRect.right - lLastRect.right) * zoom);
			int dh = (int) Math.ceil(lRect.height() * zoom);
			RectF r = new RectF(lLastRect.right, lRect.top, lRect.right, lRect.bottom);
			_fillMissingRect(canvas, r, zoom, sSize.width - dw, 0, dw, dh);
		}
				
		// The top and bottom strips span only the previous rect's width; the left and right strips
		// span the full new height and so also cover the corners.
		if(zoom > 1 ? lRect.top < lLastRect.top : lRectInt.top < lLastRectInt.top) {
			int dw = (int) Math.ceil(lLastRect.width() * zoom);
			int dh = (int) Math.ceil((lLastRect.top - lRect.top) * zoom);
			RectF r = new RectF(lLastRect.left, lRect.top, lLastRect.right, lLastRect.top);
			_fillMissingRect(canvas, r, zoom, drawMidX, 0, dw, dh);
		}
				
		if(zoom > 1 ? lRect.bottom > lLastRect.bottom : lRectInt.bottom > lLastRectInt.bottom) {
			int dw = (int) Math.ceil(lLastRect.width() * zoom);
			int dh = (int) Math.ceil((lRect.bottom - lLastRect.bottom) * zoom);
			RectF r = new RectF(lLastRect.left, lLastRect.bottom, lLastRect.right, lRect.bottom);
			_fillMissingRect(canvas, r, zoom, drawMidX, sSize.height - dh, dw, dh);
		}
		
		// A mutable ARGB_8888 copy is stored, and the working bitmap is recycled afterwards.
		setLastRendering(newRenderBmp.copy(Bitmap.Config.ARGB_8888, true), lRect, zoom);
		newRenderBmp.recycle();
	}
	/**
	 * Scales the layer region given by rect by zoom into exactly dw×dh pixels, draws it at (dx,
	 * dy) with SRC mode, then recycles the temporary image.
	 */
	protected void _fillMissingRect(Canvas canvas, RectF rect, float zoom, int dx, int dy, int dw, int dh) throws IOException {
		BufferedImage zoomedLayer = getBitmap().scaleForced(
			rect.left, rect.top, rect.width(), rect.height(),
			zoom, zoom,
			dw, dh
		);
		canvas.drawBitmap(LogBitmap.getBitmap(zoomedLayer.getBitmap()),
				dx, dy,
				drawMissingPaint
		);
		zoomedLayer.recycle();
	}
	
	/**
	 * Scales the whole lRect region to exactly sSize; an IOException is rethrown unchecked, so
	 * render does not declare it.
	 */
	protected void _renderFull(RectF lRect, float zoom, Size sSize) {
		try {
			BufferedImage biRender = getBitmap().scaleForced(
				 lRect.left, lRect.top, lRect.width(), lRect.height(),
				 zoom, zoom,
				 sSize.width, sSize.height
			);
			
			setLastRendering(biRender.getBitmap(), lRect, zoom);
			biRender.recycle();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);			
		}
	}
	
	protected void setLastRendering(LogBitmap bmp, RectF lRect, float zoom) {
		// Names the bitmap from the document id, this layer's index in the document (-1 if it is
		// absent) and the ".Lr" suffix.
		LogBitmap.named(bmp, doc.id + "." + doc.getLayers().indexOf(this) + ".Lr");
		lastRendering.setRender(bmp, lRect, zoom, this);
	}
	/**
	 * x location of the rendered buffer
	 * zero if this buffer doesnt exist
	 * @return
	 */
	public int getBufferX() {
		// The cast truncates a fractional left edge toward zero.
		return lastRendering.isAvailable() ? (int)lastRendering.rect.left : 0;
	}
	/**
	 * y location of the rendered buffer
	 * zero if this buffer doesnt exist
	 * @return
	 */
	public int getBufferY() {
		return lastRendering.isAvailable() ? (int)lastRendering.rect.top : 0;
	}
	/**
	 * zoom of the rendered buffer
	 * or zero if this buffer doesnt exist
	 * @return
	 */
	public float getBufferZoom() {
		return lastRendering.isAvailable() ? lastRendering.zoom : 0;
	}

	
	/**
	 * With no rendering bitmap yet, the layer's own bitmap is stored as a zoom 1 rendering
	 * covering the full layer bounds.
	 */
	public LogBitmap getPreviewBitmap() throws IOException {
		if(lastRendering.getBitmap() == null)
			setLastRendering(state.bmp.getBitmap(), new RectF(0, 0, state.bmp.getWidth(), state.bmp.getHeight()), 1);
		return lastRendering.getBitmap();
	}


	/**
	 * little image for layers preview
	 */
	public LogBitmap tinyPreviewBmp;
	public BufferedImage tinyPreviewBI;

	/**
	 * tiny preview as bitmap, created from the tiny preview image if needed
	 * @return
	 */
	public LogBitmap getTinyPreviewBufferBmp(boolean fast) {
		if(tinyPreviewBmp == null) {
			getTinyPreviewBI(fast);
			if(tinyPreviewBI != null)
				tinyPreviewBmp = tinyPreviewBI.getBitmap();
		}

		return tinyPreviewBmp;
	}
	/**
	 * tiny preview image; when fast, it is only created from an existing tiny preview bitmap
	 * @return
	 */
	public BufferedImage getTinyPreviewBI(boolean fast) {
		if(tinyPreviewBI == null) {
			try {
				if(tinyPreviewBmp != null) {
					tinyPreviewBI = new BufferedImage(tinyPreviewBmp, doc.worker);
				}
				else if(!fast) {
					int area = getTinyPreviewMaxAreaPx();
					// The bounds come from integer division: with area 10000 and a 400x200 layer,
					// w = 10000/200 = 50 and h = 10000/400 = 25, keeping the 2:1 ratio.
					tinyPreviewBI = getTinyPreviewBI(Math.round(area / getHeight()), Math.round(area / getWidth()), BufferedImage.ScaleMode.FORCED);
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		return tinyPreviewBI;
	}
	
	// tiny preview area size in dp
	public static final int TINY_PREVIEW_MAX_AREA_WIDTH = 100, TINY_PREVIEW_MAX_AREA_HEIGHT = 100;
	/**
	 * Source order: cached tiny image, then an image built from the tiny bitmap, then the layer
	 * bitmap. A layer bitmap that already fits is copied, and a larger one is scaled. This method
	 * itself stores nothing in the cache fields.
	 */
	public BufferedImage getTinyPreviewBI(int w, int h, BufferedImage.ScaleMode mode) {
		BufferedImage img = null;
		try {
			if(tinyPreviewBI != null) {
				img = tinyPreviewBI;
			}
			else if(tinyPreviewBmp != null) {
				img = new BufferedImage(tinyPreviewBmp, doc.worker);
			}
			else {				
				BufferedImage bmp = getBitmap();
				
				if(bmp.getWidth() <= w && bmp.getHeight() <= h) {
					img = new BufferedImage(bmp, doc.worker);
				}
				else 
					img = bmp;
			}
			
			// Scaling happens only when either side exceeds its bound.
			if(img != null)
				if(img.getWidth() > w || img.getHeight() > h)
					img = img.scale(w, h, mode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}

	
	/**
	 * Rebuilds the tiny preview bitmap from the given bitmap, keeping its aspect ratio at about
	 * the max area. Example: area 10000 and a 400x200 source give dw = round(sqrt(20000)) = 141
	 * and dh = round(sqrt(5000)) = 71.
	 */
	public void tryUpdateTinyPreview(LogBitmap bmp) {
		
		if(bmp == null)
			return;
		
		int sw = bmp.getWidth();
		int sh = bmp.getHeight();

		float area = getTinyPreviewMaxAreaPx();
		if(tinyPreviewBmp != null) {
			int tw = tinyPreviewBmp.getWidth();
			int th = tinyPreviewBmp.getHeight();
	
			// An existing preview below 90% of the max area is kept when the source is not larger
			// in both dimensions, since rescaling would not add detail.
			boolean tinyPreviewSmall = tw * th < getTinyPreviewMaxAreaPx() * .9f;
			if(tinyPreviewSmall && (sw <= tw || sh <= th)) 
				return;
		}
	
		// area is a float, so sw * area cannot overflow int.
		int dw = (int) Math.round(Math.sqrt(sw * area / sh));
		int dh = (int) Math.round(Math.sqrt(sh * area / sw));
	
		// A NullPointerException while scaling is swallowed, leaving tinyPreviewBmp unchanged if
		// it occurs in createScaledBitmap.
		try { 
			tinyPreviewBmp = LogBitmap.createScaledBitmap(bmp, dw, dh, true);
			LogBitmap.named(tinyPreviewBmp, doc.id + "." + doc.getLayers().indexOf(this) + ".Lp");
		} catch(NullPointerException e) {
		}
	}
	
	public int getTinyPreviewMaxAreaPx() {
		// Converts 100 dp in each direction to pixels and multiplies them; for example, 200 px by
		// 200 px gives 40000.
		return doc.frag.pxFromDp(TINY_PREVIEW_MAX_AREA_WIDTH) * doc.frag.pxFromDp(TINY_PREVIEW_MAX_AREA_HEIGHT);
	}
	
	public State getState() {
		return state;
	}
	/**
	 * Bitmaps are compared by reference, so only a different instance recomputes width and height
	 * and clears the buffers; the thumbnail is refreshed in every case.
	 */
	public void setState(State newState) {
		State oldState = this.state;
		this.state = newState;
		
		// only if new state has other instance
		if(oldState != null)
			if(newState.bmp != oldState.bmp)
				_setBitmap(newState.bmp);
		
		updateThumb();
	}
	

	public String getName() {
		return state.name;
	}
	public void setName(String name) {
		state.name = name;

		// The name changes at once, while the list text changes later on the main thread;
		// getThumbItem creates the item if it does not exist yet.
		doc.runOnMainThread(new Runnable() {
			public void run() {
				getThumbItem().setText(state.name);
			}
		});
		
	}
	public int getX() {
		return state.x;
	}
	/**
	 * Only the state changes; no thumbnail or rendering is refreshed.
	 */
	public void setX(int x) {
		this.state.x = x;
	}

	public int getY() {
		return state.y;
	}
	public void setY(int y) {
		this.state.y = y;
	}
	public int getWidth() {
		return state.width;
	}
	public int getHeight() {
		return state.height;
	}
	public boolean isVisible() {
		return state.visible;
	}
	protected boolean selected = false;
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(final boolean selected) {
		// The early return avoids posting a UI update when nothing changed; the posted update
		// touches listItem only if it already exists.
		if(selected == this.selected)
			return;
		
		this.selected = selected;
		doc.runOnMainThread(new Runnable() {
			public void run() {
				if(listItem != null)
					listItem.setSelected(selected);		
			}
		});
		
	}
	public float getAlpha() {
		return state.alpha;
	}
	public void setAlpha(float alpha) {
		this.state.alpha = alpha;
	}
	public int getOverlay() {
		return state.overlay;
	}
	public void setOverlay(int overlay) {
		this.state.overlay = overlay;
	}

	public boolean isTextLayer() {
		return textProp != null;
	}
	
	public void setVisibility(boolean visible) {
		
		if(visible == state.visible)
			return;

        // The thumbnail is rebuilt because hidden layers get a red cross.
        state.visible = visible;		
		
		updateThumb();
	}
	protected boolean deleted = false;
	public void setDeleted(boolean deleted) {
		
		if(deleted == this.deleted)
			return;
		
		this.deleted = deleted;
		// Deleting drops the rendering and calls useVM on the bitmap buffer; undeleting only
		// refreshes the thumbnail.
		if(deleted) {
			// release buffers
			recycleBuffers();
			tryUseVM();

		}
		updateThumb();
	}

	public boolean isDeleted() {
		return deleted;
	}
	/**
	 * 
	 * @param full if true, the new layer shares this bitmap instance and gets a numbered name
	 * @return
	 * @throws IOException
	 */
	public BELayer cloneLayer(boolean full) throws IOException {
		BufferedImage newBitmap;
		if(full)
			// use same instance
			newBitmap = state.bmp;
		else {
			newBitmap = new BufferedImage(state.bmp, doc.worker);
		}
		
		String newName = null;
		// increase the " (n)" suffix of the name, or add " (2)"
		if(full && state.name != null) {
			Matcher m = Pattern.compile(" [(](\\d+)[)]$").matcher(state.name);
			if(m.find()) {
				int next_val = Integer.parseInt(m.group(1)) + 1;
				newName = m.replaceFirst(" (" + next_val + ")");
			}
			else
				// first duplicate
				newName = state.name + " (2)";
		}
		
		BELayer layer = new BELayer(state.x, state.y, state.alpha, state.overlay, newName, newBitmap, doc);

		return layer;		
	}

	//
	// GETTERS
	//

	public int getRight() {
		return state.x + state.width;
	}
	public int getBottom() {
		return state.y + state.height;
	}
	public PointF getCenter() {
		return new PointF(state.x + state.width / 2f, state.y + state.height / 2f);
	}
	public Rect getRect() {
		return new Rect(0, 0, state.width, state.height);
	}
	public Rect getCanvasRect() {
		return new Rect(state.x, state.y, getRight(), getBottom());		
	}
	public RectF getCanvasRectF() {
		return new RectF(state.x, state.y, getRight(), getBottom());
	}
	/**
	 * Translates a layer-local rect by the layer's offset into canvas coordinates.
	 */
	public Rect getCanvasRect(Rect lRect) {
		return Geom.offset(lRect, this.getX(), this.getY());
	}
	public RectF getCanvasRectF(RectF lRect) {
		return Geom.offset(lRect, this.getX(), this.getY());
	}

	public Matrix getLayerToCanvasMatrix() {
		return applyLayerToCanvasMatrix(new Matrix());
	}
	/**
	 * preTranslate applies the offset before the matrix's existing transform; the passed matrix is
	 * changed in place and returned.
	 */
	public Matrix applyLayerToCanvasMatrix(Matrix matrix) {
		matrix.preTranslate(state.x, state.y);
		return matrix;
	}

	public ListItem listItem;
	/**
	 * Built lazily; click and long click both toggle selection, and the long click returns true to
	 * consume the event.
	 */
	public ListItem getThumbItem() {
		if(listItem == null) {
			ListItem li = new ListItem(doc.frag.ct);
			li.setBackgroundResource(doc.frag.getThemeAttr(R.attr.selectableItemBackground));
			li.setText(this.getName());
			li.setTag(this);
			li.setSelected(false);

			li.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doc.frag.toggleLayerSelect(BELayer.this);
				}
			});

			li.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					doc.frag.toggleLayerSelect(BELayer.this);
					return true;
				}
			});
			listItem = li;
		}
		return listItem;
	}
	
	/**
	 * clone is shallow: the copy refers to the same bitmap, so recycle on either state recycles
	 * the image of both.
	 */
	public static class State {
		public static int nextStateId = 0;
		public int stateId; 
		
		protected BufferedImage bmp;
		protected String name = "";
		public int x = 0;
		public int y = 0;
		protected int width = 0;
		protected int height = 0;
		protected boolean visible = true;

		// non bitmap
		public float alpha = 1;
		public int overlay = 0;
		
		public State() {
			// Every instance, clones included, gets a new id from the static counter.
			stateId = nextStateId++;
		}

		public State clone() {
			State state = new State();
			
			state.bmp = bmp;
			state.name = name;
			
			state.visible = visible;
			state.x = x;
			state.y = y;
			state.width = width;
			state.height = height;
			state.alpha = alpha;
			state.overlay = overlay;
			
			return state;
		}
		public void recycle() {
			if(bmp != null) {
				try {
					bmp.recycle();
				} catch (IOException e) {
					// ignore
				}
				bmp = null;		
			}
		}
		@SuppressLint("DefaultLocale")
		public String toString() {
			StringBuilder extra = new StringBuilder();
			if(!visible)
				extra.append(" invisible");
			if(alpha != 1)
				extra.append(" alpha=" + alpha);
			if(overlay != 0)
				extra.append(" overlay=" + overlay);
			// Example: {LayerState id=5 10,20 400x200 invisible alpha=0.5}.
			return String.format("{LayerState id=%d %d,%d %dx%d%s}", stateId, x, y, width, height, extra);
		}
	}

	/**
	 * A deleted layer only has the list rebuilt if its item is still attached. Otherwise the
	 * thumbnail is scaled in the calling thread and only the icon swap is posted. Nothing happens
	 * if the buffer is recycled, and any error goes to doc.handleProcessError.
	 */
	public void updateThumb() {

		// deleted layer: rebuild the list if its item is still shown
		if(isDeleted()) {
			doc.runOnMainThread(new Runnable() {
				public void run() {
					if(getThumbItem().getParent() != null)
						doc.frag.recreateLayerThumbsList();
				}
			});
		}
		else {
			BufferedImage src = getBitmap();
			if(src == null)
				return;
			final Size ts = doc.frag.getLayerThumbSize();
			final Point nsize = thumbScale(src.getWidth(), src.getHeight(), ts.width, ts.height);
			if(!src.getBuffer().recycled) {
				try {
					final Drawable thumbIcon;
					if(isTextLayer()) {
						thumbIcon = doc.frag.resizedDrawable(doc.frag.getResources().getDrawable(R.drawable.layer_text), ts.width, ts.height, null);
					}
					else
					{
						BufferedImage thumbBI = src.scaleForced(nsize.x, nsize.y);
						// If the layer is not in the list yet, the name uses the list size, i.e.
						// the index the layer would get when appended.
						int _lid = doc.getLayers().indexOf(BELayer.this);
						LogBitmap thumbBmp = LogBitmap.named(thumbBI.getBitmap(),
							doc.id + "." + (_lid == -1 ? doc.getLayers().size() : _lid)	+ ".Lt");
						
						// A hidden layer gets two red diagonals, 2 dp wide, drawn corner to corner
						// across the thumbnail.
						if(!isVisible()) {
							Canvas c = LogBitmap.createCanvas(thumbBmp);
							Paint p = new Paint();
							p.setColor(0xFFFF0000);
							p.setStrokeWidth(doc.frag.pxFromDp(2));
							c.drawLine(0, 0, nsize.x, nsize.y, p);
							c.drawLine(nsize.x, 0, 0, nsize.y, p);
						}
						
						thumbIcon = new BitmapDrawable(doc.frag.getResources(), LogBitmap.getBitmap(thumbBmp));
						
						thumbBI.recycle();
					}
					doc.runOnMainThread(new BEAction() {
						public void run() {
							// replacing icon needs parent to be already added
							if(getThumbItem().getParent() == null)
								doc.frag.recreateLayerThumbsList();

							getThumbItem().setIcon(thumbIcon);
						}
					});
				}
				catch(Throwable e) {
					doc.handleProcessError(e);
				}
			}
		}
	}
	/**
	 * Fits w×h into tw×th with the aspect ratio kept and each side at least 1. Example: 400x200
	 * into 64x64 gives p = min(0.16, 0.32) = 0.16, so 64x32.
	 */
	public Point thumbScale(int w, int h, int tw, int th) {
		float p = Math.min((float)tw / w, (float)th / h);
		return new Point((int)Math.max(w * p, 1), (int)Math.max(h * p, 1));
	}
	/**
	 * Releases the layer bitmap and every image derived from it.
	 */
	public void recycle() throws IOException {
		if(state.bmp != null) {
			state.bmp.recycle();
			state.bmp = null;
		}
		recycleBuffers();		
		clearTinyPreview();		
	}

	
	/**
	 * recycles the last rendering buffer, but not the original bmp
	 */
	public void recycleBuffers() {
		try {
			lastRendering.clear();
		} catch (IOException ioe) {
			// ignore
		}
	}
	public void clearTinyPreview() {
		if(tinyPreviewBmp != null) {
			tinyPreviewBmp.recycle();

			tinyPreviewBmp = null;
		}
		if(tinyPreviewBI != null) {
			try {
				tinyPreviewBI.recycle();
			} catch (IOException ioe) {
				// ignore
			}
			                  								
			tinyPreviewBI = null;
		}

	}

	
	
	/**
	 * for extreme memory optimisation
	 */
	public void tryUseVM() {
		if(state.bmp != null) {
			try {
				state.bmp.getBuffer().useVM();
			} catch (IOException ioe) {
				// ignore
			}
		}		
	}
	
	/**
	 * Result has the form "bitmapInfo/renderInfo", with "-" when no bitmap exists.
	 */
	public String getMemoryInfo() {
		StringBuffer sb = new StringBuffer();
		if(state.bmp != null) {
			sb.append(state.bmp.getMemoryInfo());
		}
		else
			sb.append("-");
		if(lastRendering != null) 
			sb.append('/').append(lastRendering.getMemoryInfo());
		
		return sb.toString();
	}

	/**
	 * Example: {Layer 3 "Sky"}; a null name prints as null.
	 */
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "{Layer %d \"%s\"}", layerId, getName());
	}

}
