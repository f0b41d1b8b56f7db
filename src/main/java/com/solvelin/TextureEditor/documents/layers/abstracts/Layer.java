/*
 * Base of every document layer. Per-step data (location, visibility, opacity, blend mode and
 * subclass content) lives in a replaceable State object, and the filters sit in a list beside it.
 * draw goes to _draw, which sets the context's blend mode, then either calls _drawFiltered
 * straight to the renderer or, when there are filters or opacity below 1, uses _paint to draw into
 * a pooled texture, applies the filters and draws the result with the opacity. The rasterize
 * methods reuse the same path through drawReplaceTo or _paint to bake the pixels into an
 * ImageLayer placed on the canvas.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.textures.TTexturePool;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A layer of a document: its state (location, visibility, opacity, blend mode and what the
 * subclass draws) and the filters drawn over its pixels. A layer keeps its id across the
 * document's history steps, which keep duplicates of its state.
 */
public abstract class Layer<S extends Layer.State> extends TDrawable<TProgram> {
	private static final long serialVersionUID = -5873377060465567633L;

	/** Id of the next layer; kept in the settings across runs */
	public static final AtomicInteger nextId = new AtomicInteger(1);

	/**
	 * Taken when the layer is constructed, so every duplicate also gets a new id unless setId
	 * overwrites it.
	 */
	private int id = nextId.getAndIncrement();
	@NonNull
	protected S state;
	@NonNull
	private final List<Filter> filters = new CopyOnWriteArrayList<>();
	/**
	 * Transient and created lazily by getPainter.
	 */
	@Nullable
	private transient Painter painter;

	protected Layer(@NonNull S state) {
		this.state = state;
	}

	@NonNull
	public S getState() {
		return state;
	}

	public void setState(@NonNull S state) {
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** Name shown for the layer, null if it has none */
	@Nullable
	public String getName() {
		return null;
	}

	public int getX() {
		return state.x;
	}

	public int getY() {
		return state.y;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public void setLocation(int x, int y) {
		state.x = x;
		state.y = y;
	}

	/** Only layers drawn to a given size can be resized */
	public void setSize(int width, int height) {
		// ShapeLayer overrides this; the layer types shown without an override throw.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has the size of its content");
	}

	/**
	 * The location is set before setSize, so on a layer that throws, the location has already
	 * changed when the exception arrives.
	 */
	public void setRect(@NonNull Rect rect) {
		setLocation(rect.left, rect.top);
		setSize(rect.width(), rect.height());
	}

	@NonNull
	public Rect getBounds() {
		// Width and height are recomputed on each call; for TextLayer that means measuring the
		// text.
		return new Rect(getX(), getY(), getX() + getWidth(), getY() + getHeight());
	}

	public boolean getVisible() {
		return state.visible;
	}

	public void setVisible(boolean visible) {
		state.visible = visible;
	}

	/** @param blendMode null draws with SRC_OVER */
	public void setBlendMode(@Nullable TContext.BlendMode blendMode) {
		state.blendMode = blendMode;
	}

	public void addFilter(@NonNull Filter filter) {
		filters.add(filter);
	}

	public void removeFilter(@NonNull Filter filter) {
		filters.remove(filter);
	}

	public void clearFilters() {
		filters.clear();
	}

	@NonNull
	public String __getFiltersDebug() {
		StringBuilder sb = new StringBuilder();
		for (Filter f : filters)
			sb.append(sb.length() > 0 ? ", " : "").append(f.getClass().getSimpleName());
		return sb.toString();
	}

	@NonNull
	public Painter getPainter() {
		if (painter == null)
			painter = new Painter();
		return painter;
	}

	/** A copy with a new id and the same filters; deep also copies the pixels of textures (needs GL) */
	@NonNull
	public abstract Layer<S> duplicate(boolean deep);

	@NonNull
	protected <L extends Layer<S>> L _copyFiltersTo(@NonNull L copy) {
		((Layer<?>) copy).filters.addAll(filters);
		return copy;
	}

	/** Changes whenever what the layer shows changes */
	public int getVisualHash() {
		TContext.BlendMode b = state.blendMode;
		// Covers the class, location, size, visibility, opacity, each factor of the blend mode (0
		// for none), the content hash and the filter list, whose hashCode comes from its elements
		// in order.
		return OH.hash(new int[]{getClass().hashCode(), getX(), getY(), getWidth(), getHeight(), OH.hash(state.visible),
				OH.hash(state.opacity), b == null ? 0 : OH.hash(new int[]{b.equationRGB, b.srcRGB, b.dstRGB, b.equationA, b.srcA, b.dstA}),
				state._contentHash(), filters.hashCode()});
	}

	// drawing

	/** Draws the pixels of the layer, filters not applied, over its bounds in r's view */
	@GLThread
	protected abstract void _drawFiltered(@Nullable TRenderer r);

	@GLThread
	@Override
	public void draw(@Nullable TRenderer r) {
		_draw(r, true);
	}

	/** Draws the layer's pixels (filters applied; no opacity or blend mode) seen over canvasRect into textureRect of target, replacing what was there */
	@GLThread
	public void drawReplaceTo(@NonNull TTexture target, @NonNull RectF canvasRect, @NonNull Rect textureRect) {
		Painter.drawTo(target, canvasRect, textureRect, new Runnable1<TRenderer>() {
			@Override
			public void run(TRenderer r) {
				_draw(r, false);
			}
		});
	}

	@NonNull
	protected float[] _getViewMatrixIdentity() {
		// A clone, so callers can change the matrix without changing the shared identity.
		return TRenderer.IDENTITY_MATRIX.clone();
	}

	/** @param composite with the layer's visibility, opacity and blend mode; else its pixels over SRC_OVER */
	@GLThread
	private void _draw(@Nullable TRenderer r, boolean composite) {
		// Parsed as (composite && !visible) || empty size: a hidden layer is still drawn when not
		// compositing, as in drawReplaceTo and rasterize.
		if (composite && !state.visible || getWidth() <= 0 || getHeight() <= 0)
			return;
		float opacity = composite ? state.opacity : 1;
		TContext c = TEgl.context();
		// setBlendMode returns the previous mode, and finally restores it even when drawing
		// throws.
		TContext.BlendMode old = c.setBlendMode(composite && state.blendMode != null ? state.blendMode : TContext.BlendMode.SRC_OVER);
		try {
			// The direct path only works at full opacity; at .5 the layer is first drawn into a
			// texture, so overlapping parts inside it are faded once as a whole.
			if (filters.isEmpty() && opacity >= 1)
				_drawFiltered(r);
			else {
				Rect rect = getBounds();
				TTexturePool pool = Painter.getPool();
				TTexture t = _paint(rect, pool);
				// rect now holds the bounds _paint gave the filtered result, which can differ from
				// getBounds().
				getPainter().draw(t, rect, getBounds(), opacity, r);
				pool.release(t);
			}
		} finally {
			c.setBlendMode(old);
		}
	}

	/** The pixels with the filters applied, in a texture from pool; rect goes from the layer's bounds to the result's */
	@GLThread
	@NonNull
	private TTexture _paint(@NonNull Rect rect, @NonNull TTexturePool pool) {
		// The pooled texture is the layer's size, and drawTo maps the bounds, in canvas
		// coordinates, onto all of it.
		TTexture t = pool.obtain(rect.width(), rect.height());
		Painter.drawTo(t, new RectF(rect), new Rect(0, 0, rect.width(), rect.height()), new Runnable1<TRenderer>() {
			@Override
			public void run(TRenderer r) {
				_drawFiltered(r);
			}
		});
		// The result may be a different pool texture than t; the caller releases whichever one is
		// returned.
		return Painter.applyFilters(filters, t, rect, pool);
	}

	// rasterizing

	/** The pixels (filters applied) of localRect, in layer coordinates, as an image layer placed there */
	@GLThread
	@NonNull
	public ImageLayer rasterize(@NonNull Rect localRect) {
		// The output has localRect's size, so pixels are read 1:1.
		return rasterize(localRect.width(), localRect.height(), new RectF(localRect), null);
	}

	/**
	 * readRect (layer coordinates; null for the whole layer) scaled to a width x height image layer placed
	 * there, with the layer's visibility, opacity and blend mode
	 * @param reuse texture of that size to draw into, or null for a new one
	 */
	@GLThread
	@NonNull
	public ImageLayer rasterize(int width, int height, @Nullable RectF readRect, @Nullable TTexture reuse) {
		// readRect is moved from layer to canvas coordinates: a layer at (10,20) with readRect
		// (0,0,5,5) reads (10,20,15,25) and places the result at (10,20).
		RectF canvasRect = readRect != null ? new RectF(readRect) : new RectF(0, 0, getWidth(), getHeight());
		canvasRect.offset(getX(), getY());
		TTexture t = reuse != null ? reuse : new TTexture(width, height, true);
		// drawReplaceTo doesn't composite, so visibility, opacity and blend mode are not baked in;
		// _toImageLayer copies them into the new state.
		drawReplaceTo(t, canvasRect, new Rect(0, 0, width, height));
		// Rounded, because readRect may have fractional edges.
		return _toImageLayer(t, Math.round(canvasRect.left), Math.round(canvasRect.top));
	}

	/** All of the layer's pixels with its filters baked in, over the bounds the filters give them */
	@GLThread
	@NonNull
	public ImageLayer rasterize() {
		if (filters.isEmpty())
			return rasterize(new Rect(0, 0, getWidth(), getHeight()));
		Rect rect = getBounds();
		TTexturePool pool = Painter.getPool();
		// The filtered texture comes from the pool and is released below, so its pixels are copied
		// into a new texture that the returned layer owns.
		final TTexture filtered = _paint(rect, pool);
		final RectF canvasRect = new RectF(rect);
		TTexture t = new TTexture(rect.width(), rect.height(), true);
		Painter.drawTo(t, canvasRect, new Rect(0, 0, rect.width(), rect.height()), new Runnable1<TRenderer>() {
			@Override
			public void run(TRenderer r) {
				Painter.drawTexture(filtered, canvasRect, canvasRect, 1, r);
			}
		});
		pool.release(filtered);
		return _toImageLayer(t, rect.left, rect.top);
	}

	@NonNull
	private ImageLayer _toImageLayer(@NonNull TTexture t, int x, int y) {
		// The state fields are copied so the raster composites as the source did; the location
		// comes from the arguments.
		ImageLayer l = new ImageLayer(t);
		State s = l.getState();
		s.visible = state.visible;
		s.opacity = state.opacity;
		s.blendMode = state.blendMode;
		l.setLocation(x, y);
		return l;
	}

	/** What a layer is at a history step: location, visibility, opacity, blend mode and the subclass' content */
	public static class State implements Serializable, Cloneable {
		private static final long serialVersionUID = 9215531118541700587L;

		/** Blend mode over the layers below; null for SRC_OVER */
		@Nullable
		public TContext.BlendMode blendMode;
		public int x, y;
		public float opacity = 1;
		public boolean visible = true;

		/**
		 * A copy; deep also copies the pixels of its textures (needs GL)
		 * @param reuse texture without GL storage yet, to take the copied pixels; null for new ones
		 */
		@NonNull
		public State duplicate(boolean deep, @Nullable TTexture reuse) {
			try {
				// A shallow clone of all fields; this base ignores deep and reuse.
				return (State) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Hash of what the subclass draws */
		protected int _contentHash() {
			// 0 for states whose drawing depends only on the base fields.
			return 0;
		}
	}
}
