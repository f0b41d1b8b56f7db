/*
 * Base of layer filters: a filter expands into a FilterPassQueue, its secondary passes first and
 * then its own shader program, and apply runs that queue on the GL thread. Identity covers the
 * secondary passes too: hashCode and equals mix in _getSecondaryFiltersHash, which subclasses
 * holding extra programs override together with _queueSecondaryPasses. PresetBase pairs a label
 * with a generator that builds a configured filter for given bounds.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.textures.TTexturePool;

import java.io.Serializable;

/**
 * An effect a layer carries (Layer.addFilter) and RasterizeCommand bakes in: its secondary passes,
 * then its own. The layer's Painter runs its filters in order over the layer's pixels.
 * Filters are equal when of one class with equal values, secondary passes included.
 */
public abstract class Filter extends FilterProgram {
	private static final long serialVersionUID = -5277605315277938095L;

	protected Filter(@NonNull String fragmentMold) {
		super(fragmentMold);
	}

	/**
	 * Draws the filter's result for source: pixels (premultiplied, row 0 at the top) over the canvas rect rect.
	 * @param rect set to the canvas rect of the result, when the filter grows it (margins)
	 * @return a texture obtained from pool, which the caller releases; source stays the caller's
	 */
	@GLThread
	@NonNull
	public synchronized TTexture apply(@NonNull TTexture source, @NonNull Rect rect, @NonNull TTexturePool pool) {
		// A new queue is built on every call, so the passes follow the filter's current values.
		// synchronized stops two calls on the same filter from running its programs at once.
		FilterPassQueue passQueue = new FilterPassQueue();
		queuePasses(passQueue);
		return passQueue.run(source, rect, pool);
	}

	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// Secondary passes go first so the filter's own pass reads their result as u_texture.
		_queueSecondaryPasses(passQueue);
		super.queuePasses(passQueue);
	}

	/** Hash of the values of the passes the filter runs besides itself */
	protected int _getSecondaryFiltersHash() {
		// Zero when there are no secondary passes, so only FilterProgram's values tell such
		// filters apart.
		return 0;
	}

	/** Queues the passes run before the filter's own */
	protected void _queueSecondaryPasses(@NonNull FilterPassQueue passQueue) {
	}

	@Override public int hashCode() {
		return OH.hash(super.hashCode(), _getSecondaryFiltersHash());
	}

	@Override public boolean equals(Object o) {
		// The cast runs only after super.equals has succeeded, because && short-circuits. Equal
		// filters also need equal secondary hashes.
		return super.equals(o) && _getSecondaryFiltersHash() == ((Filter) o)._getSecondaryFiltersHash();
	}

	/** A named setting of a filter: makes the filter for the bounds of what it is applied to */
	public static abstract class PresetBase<F extends Filter> implements Serializable {
		private static final long serialVersionUID = 2722960385525802870L;

		@StringRes private final int labelRes;
		@NonNull private final String filterSignatureSuffix;
		@NonNull private final FilterGenerator<F> generator;

		public PresetBase(@StringRes int labelRes, @NonNull String filterSignatureSuffix, @NonNull FilterGenerator<F> generator) {
			this.labelRes = labelRes;
			this.filterSignatureSuffix = filterSignatureSuffix;
			this.generator = generator;
		}

		@StringRes
		public int getLabelRes() {
			return labelRes;
		}

		@NonNull
		public String getAnalyticsLabel() {
			// The analytics label is the signature suffix given at construction.
			return filterSignatureSuffix;
		}

		@NonNull
		public F createFilter(@NonNull Rect bounds) {
			// Each call asks the generator again, for a filter fitted to bounds.
			return generator.generate(bounds);
		}
	}
}
