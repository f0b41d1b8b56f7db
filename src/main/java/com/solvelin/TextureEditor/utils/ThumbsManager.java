/*
 * Keeps image views showing thumbnails of documents or single layers, rendered on one background
 * thread. A Target ties a view to a source generator, a pose and an optional filter; add registers
 * it and notifyChanges wakes the Worker, which checks each valid target and asks its Source for a
 * thumb when the target's thumb is not fresh. Sources are shared per document or per layer in
 * bounded static lists, and each keeps LRU caches of posed source layers and of finished bitmaps,
 * keyed by visual hash, pose and filter. Rendering runs in the document's shareable GL context,
 * and a single posted UI runnable then copies the cached bitmaps into the views. start must run
 * before notifications have any effect, and stop interrupts the worker and drops every target.
 */
package com.solvelin.TextureEditor.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.collection.LruCache;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.utils.MemoryTrimmer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThumbsManager
{
	// ============
	// DEBUG
	// ============

	private static final boolean DEBUG_DISABLE = false;
	private static final boolean DEBUG = false;

	/**
	 * Has an empty body, so every __debug call only builds its message string.
	 */
	private static void __debug(@NonNull final String message)
	{
	}

	// --------------

	private static final int MAX_SOURCE_LAYERS = 5, MAX_SOURCE_BITMAPS = 50;
	/**
	 * When a new source pushes a list past this cap, entries are removed from index 0, so adding
	 * an 11th document source drops the oldest one together with its caches.
	 */
	private static final int MAX_SOURCES = 10; // applies separately for the DocumentSource & LayerSource
	// ============
	// VARS
	// ============
	@NonNull
	private static final CopyOnWriteArrayList<Target> targets = new CopyOnWriteArrayList<>();
	/**
	 * The only background thread. It is null before start and after stop, and notifyChanges does
	 * nothing while it is null.
	 */
	@Nullable
	private static Worker worker;
	/**
	 * notifiedOfChanges is set by notifyChanges and cleared by the worker before each pass.
	 * isPaused starts true, so nothing renders until start. Both are volatile because callers'
	 * threads write them and the worker thread reads them.
	 */
	private static volatile boolean notifiedOfChanges = false, isPaused = true;

	// ============
	// BASIC METHODS
	// ============

	public static void add(final Target target)
	{
		// The list is copy-on-write, so adding while the worker iterates is allowed, and the
		// worker sees the new target on its next pass.
		targets.add(target);

		// Shows any bitmap already cached for this source, pose and filter straight away, so the
		// view is not blank while the worker catches up.
		target.applyAnyCachedThumb();

		// Does nothing until start has created the worker, so targets added earlier wait for a
		// later notification.
		notifyChanges();
	}

	// ============
	//
	// ============

	public static void start()
	{
		__debug("START");

		// Stops any previous worker and clears its targets first, so only one worker runs after
		// start. On the very first start the worker is null and targets added before are kept.
		_reset();

		isPaused = false;

		// The Worker constructor calls Thread.start itself, so the thread is already running when
		// this returns.
		worker = new Worker();
		worker.setName("ThumbManagerThread");
	}

	// --------------

	public static void setPaused(final boolean isPaused)
	{
		__debug("SET PAUSED " + isPaused);

		// Only the flag changes. Unpausing does not wake the worker, so rendering resumes on the
		// next notifyChanges.
		ThumbsManager.isPaused = isPaused;
	}

	// --------------

	public static void stop()
	{
		__debug("STOP");

		_reset();
	}

	public static void notifyChanges()
	{
		// The field is read once into a local so that a concurrent stop setting it to null cannot
		// leave the lock or notify with a null reference.
		final Worker worker = ThumbsManager.worker;
		if (worker == null)
			return;

		// The flag is set and notify is called under the worker's monitor, which run holds while
		// it checks the flag and calls wait(), so a notification cannot slip in between the check
		// and the wait.
		synchronized (worker)
		{
			notifiedOfChanges = true;

			worker.notify();
		}
	}

	@AnyThread
	public static void trimMemory(final int level)
	{
		// Escalates by level. Medium and above empty every source's bitmap cache, high and above
		// also drop all document sources, and critical drops all layer sources. Each check is
		// independent, so a level that passes several checks runs each of their steps. Posed-layer
		// caches are only released together with their sources.
		if (MemoryTrimmer.isLevelMediumPlus(level))
		{
			List<DocumentSource> documentSources = DocumentSource.sources;
			// Locks the same list object that the get methods lock, so no source is added or
			// removed while caches are cleared.
			synchronized (documentSources)
			{
				trimBitmapsCache(documentSources);
			}

			List<LayerSource> layerSources = LayerSource.sources;
			synchronized (layerSources)
			{
				trimBitmapsCache(layerSources);
			}
		}

		if (MemoryTrimmer.isLevelHighPlus(level))
		{
			List<DocumentSource> documentSources = DocumentSource.sources;
			synchronized (documentSources)
			{
				// Later get calls create new sources with empty caches for the same documents.
				documentSources.clear();
			}
		}

		if (MemoryTrimmer.isLevelCritical(level))
		{
			List<LayerSource> layerSources = LayerSource.sources;
			synchronized (layerSources)
			{
				layerSources.clear();
			}
		}
	}

	/**
	 * Empties each source's bitmap cache. If evictAll throws, the cache is replaced by a new empty
	 * one holding MAX_SOURCE_BITMAPS entries, so the trim takes effect either way.
	 */
	private static void trimBitmapsCache(@NonNull final Collection<? extends Source> sources)
	{
		for (Source source : sources)
			try
			{
				source.bitmapsCache.evictAll();
			}
			catch (Throwable e)
			{ // if the cache can't be evicted, replace it
				source.bitmapsCache = new LruCache<>(MAX_SOURCE_BITMAPS);
			}
	}

	// ============
	//
	// ============

	private static void _reset()
	{
		// With no worker, this returns before touching targets, which leaves targets added before
		// start in place.
		if (worker == null)
			return;

		// The interrupt ends a wait in run with InterruptedException, or makes its loop checks
		// exit.
		worker.interrupt();
		worker = null;

		// Views must be added again after the next start.
		targets.clear();

		isPaused = true;
	}

	// ============
	// INNER CLASSES
	// ============

	private static class Worker extends Thread
	{
		Worker()
		{
			start();
		}

		@Override
		public void run()
		{
			try
			{
				// Each outer iteration makes passes over the targets while notifications keep
				// arriving, then waits.
				while (!isInterrupted())
				{
					__debug("FINDING VALID TARGET...");

					// The flag is cleared before a pass, so a notifyChanges that arrives during
					// the pass triggers one more pass instead of being lost.
					while (!isPaused && notifiedOfChanges)
					{
						notifiedOfChanges = false;

						// Iterates a snapshot of the copy-on-write list, so removing a target
						// inside the loop does not disturb this pass.
						for (final Target target : targets)
						{
							// Only true leads to rendering. false removes the target. null leaves
							// it registered, and it is checked again only when a later
							// notifyChanges starts another pass.
							final Boolean isValid = target.isValid();
							if (isValid != null && isValid)
							{
								// Errors from one target go to the editor's handler, so the
								// remaining targets in the pass are still processed.
								try
								{
									// it is valid, let's see if has fresh bitmap or not
									if (!target.hasFreshThumb())
										_tryUpdateTarget(target);
								}
								catch (Throwable e)
								{
									TEApplication.getEditor().handleException(e, false);
								}
							}
							else if (isValid != null) // null means pending state, the target is kept for later
								targets.remove(target);
						}
					}

					// Checked after the passes, so an interrupt during rendering stops the thread
					// before it waits again.
					if (isInterrupted())
						break;

					synchronized (this)
					{
						__debug("WAITING...");

						// Waits on the worker's own monitor, the same one notifyChanges() locks.
						// A change already flagged skips the wait. An interrupt from _reset() ends
						// the wait with InterruptedException, which ends run().
						if (isPaused || !notifiedOfChanges)
							wait();

						if (isInterrupted())
							break;
					}
				}
			}
			catch (InterruptedException e)
			{ // ok
			}
		}

		/**
		 * Resolves the target's current source and asks it for a thumb. The callback runs on this
		 * thread for a cache hit, or later on the GL thread of the document's shared context after
		 * rendering. On success only the applied source and hash are recorded and the UI updater
		 * is scheduled; the view itself is set later from the cache.
		 */
		@GLThread
		void _tryUpdateTarget(@NonNull final Target target)
		{
			__debug(">>>> UPDATE TARGET THUMB... target=" + target);

			final Source source;
			try
			{
				// A null source or a pending state means nothing can be rendered yet. The target
				// stays registered, and hasFreshThumb stays false, so it is tried again on a later
				// pass.
				source = target.sourceGenerator.getSource();
				if (source == null)
					return;
			}
			catch (PendingStateException e)
			{
				return;
			}

			source.getThumb(target.pose, target.filter, new Source.OnThumbCompleteCallback()
			{
				@Override
				public void onThumbSuccess(@NonNull final Bitmap bitmap)
				{
					// Callbacks arriving after this worker was interrupted do not touch any
					// target.
					if (isInterrupted())
						return;

					final ImageView imageView = target.imageViewRef.get();
					final Integer sourceVisualHash = source.getVisualHash();

					__debug(">>>> UPDATING VIEWS... sourceVisualHash=" + (sourceVisualHash != null ? OH.intHex(sourceVisualHash) : "null") + ", imageView=" + imageView);

					// Both the view and the source's hash must still exist. If either is gone, the
					// target is left as it is.
					if (imageView != null && sourceVisualHash != null)
					{
						// applyingThumb makes hasFreshThumb report true until the UI updater has
						// applied the bitmap, so the worker does not render the same thumb again
						// in the meantime.
						target.applyingThumb = true;

						target.appliedThumbSource = source;
						target.appliedThumbSourceContentHash = sourceVisualHash;

						// Only one updater is posted at a time, and its single pass over the
						// targets handles every success that arrived before it ran.
						if (!updatingUi)
						{
							updatingUi = true;
							AH.runOnUI(TEApplication.getEditor(), uiUpdater);
						}
					}

				}

				@Override
				public void onError(@NonNull Throwable e)
				{
					// Makes isValid return false, so the next pass removes the target instead of
					// retrying it.
					target.setThumbError(true);

					e.printStackTrace();
					TEA.sendDebugEvent("thumb error", "e=" + TEA.errorInfo(e));
				}
			});
		}

		// ============
		// VARS
		// ============
		static volatile boolean updatingUi = false;
		/**
		 * Clears updatingUi first, so a success that arrives while it runs posts a new updater.
		 * For each target marked as applying, it sets the cached bitmap on the view and clears the
		 * mark. If the bitmap was already evicted from the cache, the view keeps its old image.
		 */
		static Runnable uiUpdater = new Runnable()
		{
			@UiThread
			@Override
			public void run()
			{
				updatingUi = false;

				__debug(">>>> >>>> APPLY CACHED THUMBS");

				for (Target target : targets)
					if (target.applyingThumb)
					{
						target.applyAnyCachedThumb();
						target.applyingThumb = false;
					}
			}
		};
	} /* Worker */

	/**
	 * The view is held weakly, so once it is collected the target becomes invalid and is dropped
	 * on the next pass.
	 */
	public static class Target
	{

		public Target(@NonNull final ImageView imageView, @NonNull final SourceGenerator sourceGenerator, @NonNull final Pose pose, @Nullable final Filter filter)
		{
			this.sourceGenerator = sourceGenerator;
			this.imageViewRef = new WeakReference<>(imageView);

			this.pose = pose;
			this.filter = filter;
		}

		/**
		 * Three-state check. It returns false after a thumb error or once the view is collected.
		 * It returns null while there is no editor, the editor has no state, or the generator
		 * reports a pending state. Otherwise it returns true only when the generator yields a
		 * source.
		 */
		@Nullable
		Boolean isValid()
		{
			if (thumbError)
				return false;

			if (imageViewRef.get() == null)
				return false;

			@Nullable final BaseActivity editor = TEApplication.getEditorIfAny();
			if (editor == null || editor.state == null)
				return null;

			try
			{
				return sourceGenerator.getSource() != null;
			}
			catch (PendingStateException e)
			{
				return null;
			}
		}

		// --------------

		/**
		 * @return true if it has a thumb that is likely the latest;
		 * will return true as long as the source info is NOT changed since last update request
		 */
		@SuppressWarnings("UnnecessaryInstanceOfIndirection")
		boolean hasFreshThumb()
		{
			// A thumb still waiting for the UI updater counts as fresh, so it is not rendered
			// twice.
			if (applyingThumb)
				return true;

			// A thumb is fresh only if the last applied source still has the same visual hash and
			// equals the source the generator gives now. For example, selecting another layer
			// yields a different LayerSource, so the old thumb is stale even though its hash did
			// not change.
			if (appliedThumbSource != null)
			{
				final Integer currentVisualHash = appliedThumbSource.getVisualHash();
				if (currentVisualHash == null)
					return false;

				try
				{
					// currentVisualHash was checked for null above, so it unboxes safely and this
					// is an int comparison.
					if (appliedThumbSourceContentHash != currentVisualHash)
						return false;

					return appliedThumbSource.equals(sourceGenerator.getSource());
				}
				catch (PendingStateException e)
				{
					return false;
				}
			}

			return false;
		}

		/**
		 * Reads only the cache and never renders. A missing view, source or cached bitmap leaves
		 * the view unchanged.
		 */
		@UiThread
		void applyAnyCachedThumb()
		{
			final ImageView imageView = imageViewRef.get();
			if (imageView == null)
				return;

			Source source;
			try
			{
				source = sourceGenerator.getSource();
				if (source == null)
					return;
			}
			catch (PendingStateException e)
			{
				return;
			}

			final Bitmap bitmap = source.getCachedThumb(pose, filter);
			if (bitmap == null)
				return;

			imageView.setImageBitmap(bitmap);
		}

		// --------------

		public void setThumbError(final boolean thumbError)
		{
			this.thumbError = thumbError;
		}

		// ============
		// OBJECT
		// ============
		@Override
		public String toString()
		{
			return OH.format(this, "imageView=%s", imageViewRef.get()).replace("ThumbsManager$", "");
		}

		// ============
		// VARS
		// ============
		@NonNull
		private SourceGenerator sourceGenerator; // strong, the target is the only holder
		/**
		 * Weak, so a target never keeps a view alive.
		 */
		@NonNull
		private WeakReference<ImageView> imageViewRef;
		/**
		 * Set on the worker side and cleared on the UI thread, hence volatile.
		 */
		private volatile boolean applyingThumb = false;
		private boolean thumbError = false;

		// thumb
		@NonNull
		private Pose pose; // strong, content necessary for ThumbsManager ; can feed with fresh instances each time
		/**
		 * A null value, which the constructor accepts, means the thumb shows its content without
		 * any filter.
		 */
		@NonNull
		private Filter filter; // strong but usually short-lived, so GC-able when caller decides

		// cached
		@Nullable
		private Source appliedThumbSource;
		/**
		 * The visual hash of appliedThumbSource at the time its thumb was applied. It is only read
		 * while appliedThumbSource is non-null.
		 */
		private int appliedThumbSourceContentHash;
	} // target

	/**
	 * Describes the thumb box (maximum width and height) and how content is scaled into it. Pose
	 * does not override equals or hashCode, so cache keys built from two different Pose objects
	 * never match.
	 */
	public static class Pose
	{
		/**
		 * Square box of size by size.
		 */
		public Pose(final int size, @NonNull final ScaleMode viewMode)
		{
			this(
					size, size,
					viewMode
			);
		}

		// --------------

		public Pose(final int maxWidth, final int maxHeight, @NonNull final ScaleMode viewMode)
		{
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.viewMode = viewMode;
		}

		// ============
		// GETTERS
		// ============
		public int getMaxWidth()
		{
			return maxWidth;
		}

		// --------------

		public int getMaxHeight()
		{
			return maxHeight;
		}

		// --------------

		@NonNull
		public Point getThumbSize(final int viewportWidth, final int viewportHeight)
		{
			// Scales the viewport by the mode's ratios. For example, a 400x200 viewport in a
			// 100x100 FIT pose gives min(0.25, 0.5, 1) = 0.25 and a 100x50 thumb.
			final PointF ratios = _getRatios(viewportWidth, viewportHeight, viewMode);

			return new Point(
					Math.round(viewportWidth * ratios.x),
					Math.round(viewportHeight * ratios.y)
			);
		}

		// ============
		//
		// ============

		@NonNull
		public Point getThumbSourceLayerSize(final int viewportWidth, final int viewportHeight)
		{
			// FILL returns the pose box itself. The content scaled by FILL is at least that large
			// on both axes, and the part beyond the box is not kept.
			if (viewMode == ScaleMode.FILL)
				return new Point(
						maxWidth,
						maxHeight
				);

			final PointF ratios = _getRatios(viewportWidth, viewportHeight, viewMode);

			return new Point(
					Math.round(viewportWidth * ratios.x),
					Math.round(viewportHeight * ratios.y)
			);
		}

		/**
		 * Returns the centred region of the viewport, in viewport units, that maps onto the pose
		 * box. FIT and FORCED return null, which means no read rect is given.
		 */
		@Nullable
		RectF getThumbSourceLayerReadRect(final int viewportWidth, final int viewportHeight)
		{
			if (viewMode == ScaleMode.FIT || viewMode == ScaleMode.FORCED)
				return null;

			final PointF ratios = _getRatios(viewportWidth, viewportHeight, viewMode);

			// get the thumb to show (that will be smaller then max) from the center of the source layer

			final float maxWidthReal = maxWidth / ratios.x, maxHeightReal = maxHeight / ratios.y;
			// Example for FILL with a 100x100 box and a 400x200 layer: the ratio is max(0.25, 0.5)
			// = 0.5 and the real box is 200x200. left is (400-200)/2 = 100 and top is 0, so the
			// rect runs from 100,0 to 300,200.
			final float leftReal = (viewportWidth - maxWidthReal) / 2f, topReal = (viewportHeight - maxHeightReal) / 2f;
			return new RectF(
					leftReal, topReal,
					leftReal + maxWidthReal, topReal + maxHeightReal
			);
		}

		// ============
		// OBJECT
		// ============
		@Override
		public String toString()
		{
			return OH.format(this, "%dx%d %s", maxWidth, maxHeight, viewMode);
		}

		// ============
		//
		// ============

		private PointF _getRatios(final int viewportWidth, final int viewportHeight, @NonNull final ScaleMode viewMode)
		{
			// Gives the per-axis ratio of box to viewport. UNSCALED keeps both ratios, so the
			// viewport is stretched exactly onto the box. FIT takes the smaller ratio capped at 1,
			// so a 50x50 viewport in a 100x100 box stays 50x50. FILL takes the larger so the box
			// is covered. Any other mode throws.
			final float widthRatio = (float) maxWidth / viewportWidth, heightRatio = (float) maxHeight / viewportHeight;

			if (viewMode == ScaleMode.UNSCALED)
				return new PointF(widthRatio, heightRatio);

			final float usedRatio;

			if (viewMode == ScaleMode.FIT)
			{
				// THUMBS should always be drawn smaller then the available space
				usedRatio = Math.min(Math.min(widthRatio, heightRatio), 1); // 1 - prevents upscaling
			}
			else if (viewMode == ScaleMode.FILL)
				usedRatio = Math.max(widthRatio, heightRatio);
			else
				throw new IllegalStateException("Unsupported view-mode: " + viewMode);

			return new PointF(usedRatio, usedRatio);
		}

		// ============
		// VARS
		// ============
		private int maxWidth, maxHeight;
		@NonNull
		private ScaleMode viewMode;
	} // thumb rendering

	// ======================================================== SOURCE

	private static abstract class Source
	{
		// ============
		//
		// ============

		void getThumb(@NonNull final Pose pose, @NonNull final Filter filter, @NonNull final OnThumbCompleteCallback callback)
		{
			// Needs a visual hash and a live document; if either is missing, it returns without
			// calling the callback. A cached bitmap is delivered on the calling thread. Otherwise
			// rendering is queued on the document's shareable GL context, and the callback fires
			// from there. Exceptions thrown before queuing go to onError.
			try
			{
				final Integer visualHash = getVisualHash();
				if (visualHash == null)
					return;

				@Nullable final Document document = getDocument();
				if (document == null)
					return;

				// --------------

				final Source.Key bitmapKey = new Source.Key(visualHash, pose, filter);

				synchronized (bitmapsCache) // source.bitmapsCache can be replaced in case of cache problem
				{
					final Bitmap cachedThumb = bitmapsCache.get(bitmapKey);
					if (cachedThumb != null)
					{
						callback.onThumbSuccess(cachedThumb);
						return;
					}
				}

				// --------------

				document.runInShareableContextUsync(new Runnable()
				{
					@GLThread
					@Override
					public void run()
					{
						// embark and finish bracket the GL work under one label. finish still runs
						// when generation fails, because that exception is caught just above it.
						XGLH.embark("generate-thumb");

						try
						{
							generateThumbBitmap(visualHash, pose, filter, bitmapKey, callback);
						}
						catch (Throwable e)
						{
							callback.onError(e);
						}

						XGLH.finish("generate-thumb");
					}
				}); // Document.runInShareableContextUsync()
			}
			catch (Throwable e)
			{
				callback.onError(e);
			}
		}

		// -------------

		@GLThread
		private void generateThumbBitmap(
			@NonNull final Integer visualHash,
			@NonNull final Pose pose,
			@NonNull final Filter filter,
			@NonNull final Key bitmapKey,
			@NonNull final OnThumbCompleteCallback callback)
		{
			// Posed source layers depend only on content hash and pose, not on the filter, so one
			// layer is reused for every filter rendered with the same pose.
			final Key poseKey = new Key(visualHash, pose, null);

			ImageLayer sourceLayer = posedLayersCache.get(poseKey); // Internally synchronizes on the cache.
			if (sourceLayer == null)
			{
				sourceLayer = generateThumbSourceLayer(pose);
				// A collected document or layer yields null and the callback is not called. The
				// target's thumb stays stale, so it is tried again on a later pass.
				if (sourceLayer == null)
					return;

				sourceLayer.getPainter().setForcePreserveBounds(true); // don't scale the source layer
				posedLayersCache.put(poseKey, sourceLayer); // Internally synchronizes on the cache.
			}

			// --------------

			final Document temp = new Document(
				sourceLayer.getWidth(),
				sourceLayer.getHeight(),
				null);
			temp.setCanvasBackground(null); // or the background texture & scale mode will be also rasterized

			// The cached layer is attached to a throwaway document sized to it. Its filters are
			// replaced by the requested one for this render and cleared in finally, so the cached
			// layer stays unfiltered for the next use.
			temp.addLayers(sourceLayer);
			sourceLayer.clearFilters();
			if (filter != null) sourceLayer.addFilter(filter); // none: the layer as it is (LayersView)

			final Bitmap bitmap;
			try
			{
				bitmap = temp.renderCanvasAsBitmap(false);
			}
			finally
			{
				sourceLayer.clearFilters();
			}

			// --------------

			cacheBitmap(bitmapKey, bitmap);

			temp.destroy();

			callback.onThumbSuccess(bitmap);
		}

		/**
		 * Stores the bitmap. A reported size of -1 leads to a fresh cache before the put, and an
		 * exception leads to a debug event and a fresh empty cache, so later thumbs can still be
		 * cached. oldSize stays -999 if reading the size itself throws.
		 */
		private void cacheBitmap(@NonNull final Source.Key bitmapKey, @NonNull final Bitmap bitmap)
		{
			int oldSize = -999;
			try
			{
				oldSize = bitmapsCache.size();

				if (bitmapsCache.size() == -1)
					bitmapsCache = new LruCache<>(MAX_SOURCE_BITMAPS);

				bitmapsCache.put(bitmapKey, bitmap);
			}
			catch (Throwable e)
			{ // if the cache is broken, report and recreate it
				TEA.sendDebugEvent(
						"ThumbsManager.Source.cacheBitmap() error",
						"e=" + TEA.errorInfo(e) + ", bitmap=" + bitmap + ", oldSize=" + oldSize + ", newSize=" + bitmapsCache.size() + ", source.bitmapsCache=" + bitmapsCache
				);

				bitmapsCache = new LruCache<>(MAX_SOURCE_BITMAPS);
			}
		}

		// --------------

		@Nullable
		Bitmap getCachedThumb(@NonNull final Pose pose, @NonNull final Filter filter)
		{
			// Builds the same key as getThumb, so a lookup on the UI thread finds bitmaps rendered
			// by the worker.
			final Integer contentHash = getVisualHash();
			if (contentHash == null)
				return null;

			return bitmapsCache.get(new Source.Key(contentHash, pose, filter));
		}

		// ============
		//
		// ============

		// builds the posed layer the thumbs get filtered from
		@Nullable
		@GLThread
		protected abstract ImageLayer generateThumbSourceLayer(@NonNull final Pose pose);

		/**
		 * Null means the content object was collected, and callers then skip rendering and
		 * lookups.
		 */
		@Nullable
		protected abstract Integer getVisualHash();

		/**
		 * The document whose shareable GL context the rendering runs in.
		 */
		@Nullable
		protected abstract Document getDocument();

		// ============
		// INNER CLASSES
		// ============

		interface OnThumbCompleteCallback
		{
			@AnyThread
			void onThumbSuccess(@NonNull Bitmap bitmap);

			@AnyThread
			void onError(@NonNull Throwable e);
		} /* OnThumbCompleteCallback */

		// --------------

		static class Key
		{
			// ============
			// OBJECT
			// ============
			@Override
			public boolean equals(final Object o)
			{
				// Keys match on visual hash, on pose through Pose.equals (the same instance only),
				// and on the filter.
				if (o == this)
					return true;

				if (!(o instanceof Key))
					return false;

				Key other = (Key) o;

				return other.visualHash == visualHash &&
						other.pose.equals(pose) &&
						OH.equals(other.filter, filter);
			}

			/**
			 * A null filter contributes 0.
			 */
			@Override
			public int hashCode()
			{
				// visualHash is already a hash
				return OH.hash(
						visualHash,
						pose.hashCode(),
						filter != null ? filter.hashCode() : 0
				);
			}

			@Override
			public String toString()
			{
				return OH.format(this, "vh=%s, pose=%s, filter=%s", OH.intHex(visualHash), pose, filter).replace("ThumbsManager$", "");
			}

			// ============
			// CONSTRUCTORS
			// ============
			Key(final int visualHash, @NonNull final Pose pose, @Nullable final Filter filter)
			{
				this.visualHash = visualHash;
				this.pose = pose;
				this.filter = filter;
			}

			// ============
			// VARS
			// ============
			private final int visualHash;
			@NonNull
			private final Pose pose;
			@Nullable
			private Filter filter;
		} /* Key */

		// ============
		// VARS
		// ============

		@NonNull
		final LruCache<Source.Key, ImageLayer> posedLayersCache = new LruCache<>(MAX_SOURCE_LAYERS); // caches the result of generateThumbSourceLayer()
		/**
		 * Not final, because trimBitmapsCache and cacheBitmap may replace it with a new empty
		 * cache.
		 */
		@NonNull
		LruCache<Source.Key, Bitmap> bitmapsCache = new LruCache<>(MAX_SOURCE_BITMAPS);
	} /* Source */

	// --------------

	/**
	 * Source for the rendered view of a whole document
	 */
	private static class DocumentSource extends Source
	{
		// ============
		//
		// ============

		@Nullable
		public static DocumentSource get(@NonNull final Document document)
		{
			// Returns the single source for a live document, and removes entries whose document
			// was collected while scanning. A new source is appended, and past MAX_SOURCES the
			// oldest are removed from the front.
			synchronized (sources)
			{
				for (ListIterator<DocumentSource> it = sources.listIterator(); it.hasNext(); )
				{
					DocumentSource docSource = it.next();
					Document sDoc = docSource.documentRef.get();
					// Identity comparison, so each document object gets its own source.
					if (sDoc == document)
						return docSource;

					if (sDoc == null)
						it.remove(); // clean up
				}

				DocumentSource source = new DocumentSource(document);
				sources.add(source);

				while (sources.size() > MAX_SOURCES)
					sources.remove(0);

				return source;
			}
		}

		// --------------

		@Nullable
		protected Integer getVisualHash()
		{
			final Document document = documentRef.get();
			if (document == null)
				return null;

			return document.getVisualHash();
		}

		// --------------

		@Nullable
		protected Document getDocument()
		{
			return documentRef.get();
		}

		// --------------

		@Nullable
		@GLThread
		protected ImageLayer generateThumbSourceLayer(@NonNull final Pose pose)
		{
			final Document document = documentRef.get();
			if (document == null)
				return null;

			// Binds a GL surface compatible with the size the pose asks for, in the document's
			// shared context, before rendering the view into a texture of that size.
			final Point size = pose.getThumbSourceLayerSize(document.getCanvasWidth(), document.getCanvasHeight());
			TEgl.bindCompatible(size.x, size.y, document.getContextShare());

			// -----------
			// render a shallow duplicate, so the original's view state stays untouched
			Document temp = document.shallowDuplicate(false);
			// The copy drops y-flip, canvas background and background colour, and resets its view
			// to the pose's mode, so the texture holds only the content framed by that mode.
			temp.setDrawYFlipped(false);
			temp.setCanvasBackground(null);
			temp.setBackgroundColor(0);
			temp.unsetViewSize();
			temp.setViewUsync(pose.viewMode);
			final TTexture sourceImage = temp.renderViewAsTexture(size.x, size.y);
			sourceImage.setName("TMds");

			final ImageLayer result = new ImageLayer(sourceImage);

			return result;
		}

		// ============
		// OBJECT
		// ============
		@Override
		public boolean equals(final Object o)
		{
			// Equal when both sources refer to the same live document. Once the document is
			// collected, the source equals nothing, so hasFreshThumb treats thumbs from it as
			// stale.
			if (o instanceof DocumentSource)
			{
				DocumentSource other = (DocumentSource) o;

				final Document document = documentRef.get();
				return document != null && other.documentRef.get() == document;
			}

			return false;
		}

		@Override
		public String toString()
		{
			return OH.format(this, "doc=%s", documentRef.get()).replace("ThumbsManager$", "$");
		}

		// ============
		// CONSTRUCTORS
		// ==========================================================================
		private DocumentSource(@NonNull final Document document)
		{
			this.documentRef = new WeakReference<>(document);
		}

		// ============
		// VARS
		// ==========================================================================
		@NonNull
		WeakReference<Document> documentRef;

		// STATICS
		// ============
		@NonNull
		static final List<DocumentSource> sources = new ArrayList<>(); // accessed only inside synchronized blocks
	} /* DocumentSource */

	// --------------

	/**
	 * Source for a single layer of a document
	 */
	private static class LayerSource extends Source
	{
		// ============
		//
		// ============

		@Nullable
		public static LayerSource get(@NonNull final Layer layer, @NonNull final Document document)
		{
			// Same lookup as DocumentSource.get, but keyed on both layer and document identity, so
			// one layer used in two documents gets two sources.
			synchronized (sources)
			{
				for (ListIterator<LayerSource> it = sources.listIterator(); it.hasNext(); )
				{
					final LayerSource source = it.next();
					final Layer sLayer = source.layerRef.get();
					final Document sDocument = source.documentRef.get();
					if (sLayer == layer && sDocument == document)
						return source;

					if (sLayer == null) // sDocument can be still non-null - is not checked
						it.remove(); // clean up
				}

				final LayerSource source = new LayerSource(layer, document);

				sources.add(source);

				while (sources.size() > MAX_SOURCES)
					sources.remove(0);

				return source;
			}
		}

		// --------------

		@Nullable
		protected Integer getVisualHash()
		{
			final Layer layer = layerRef.get();
			if (layer == null)
				return null;

			return layer.getVisualHash();
		}

		// --------------

		@Nullable
		protected Document getDocument()
		{
			return documentRef.get();
		}

		// --------------

		@Nullable
		@GLThread
		protected ImageLayer generateThumbSourceLayer(@NonNull final Pose pose)
		{
			final Layer layer = layerRef.get();
			if (layer == null)
				return null;

			final Document document = documentRef.get();
			if (document == null)
				return null;

			// --------------

			final Point size = pose.getThumbSourceLayerSize(layer.getWidth(), layer.getHeight());
			final RectF readRect = pose.getThumbSourceLayerReadRect(layer.getWidth(), layer.getHeight()); // might be null

			TEgl.bindCompatible(size.x, size.y, document.getContextShare());

			// --------------

			final ImageLayer result = layer.rasterize(size.x, size.y, readRect, null);

			result.setBlendMode(null); // top layer cannot apply any blend on itself ...

			result.getTexture().setName("TMls");

			// Placed at the origin so it lines up with the temporary document that
			// generateThumbBitmap sizes to it.
			result.setLocation(0, 0);

			return result;
		}

		// ============
		// OBJECT
		// ============
		@Override
		public boolean equals(final Object o)
		{
			if (o instanceof LayerSource)
			{
				LayerSource other = (LayerSource) o;

				final Layer layer = layerRef.get();
				final Document document = documentRef.get();
				// Both the layer and the document must be alive and identical. A source whose
				// references were collected equals nothing.
				return layer != null && other.layerRef.get() == layer && document != null && other.documentRef.get() == document;
			}

			return false;
		}

		@Override
		public String toString()
		{
			return OH.format(this, "layer=%s", layerRef.get()).replace("ThumbsManager$", "$");
		}

		// ============
		// CONSTRUCTORS
		// ============
		private LayerSource(@NonNull final Layer layer, @NonNull final Document document)
		{
			this.layerRef = new WeakReference<>(layer);
			this.documentRef = new WeakReference<>(document);
		}

		// ============
		// VARS
		// ============
		@NonNull
		WeakReference<Layer> layerRef;
		@NonNull
		WeakReference<Document> documentRef;

		// STATICS
		// ==========================================================================
		@NonNull
		static final List<LayerSource> sources = new ArrayList<>();
	} /* LayerSource */

	// ======================================================== SOURCE GENERATOR

	public static abstract class SourceGenerator
	{
		/**
		 * Package-private, so generators can be created only within this package, such as the
		 * three below.
		 */
		SourceGenerator()
		{
		}

		// ============
		// METHODS
		// ============
		@Nullable
		protected abstract Source getSource() throws PendingStateException;
	}

	// --------------

	public static class SelectionSourceGenerator extends SourceGenerator
	{
		// ============
		// METHODS
		// ============
		@Override
		protected Source getSource() throws PendingStateException
		{
			// Follows the editor's current selection on every call: the selected layer's source if
			// a layer is selected, otherwise the whole selected document. This lets one target
			// switch content without being added again.
			@Nullable final TEEditorActivity editor = TEApplication.getEditorIfAny();
			if (editor == null)
				return null;

			final Document document = editor.getSelectedDocument();
			if (document == null)
				return null;

			// Throwing instead of returning null keeps the target pending rather than invalid, so
			// it is retried once the GL context exists.
			if (document.getContextShare() == null) // GL context not ready yet
				throw new PendingStateException();

			final Layer layer = document.getSelectedLayer();
			if (layer != null)
				return LayerSource.get(layer, document);
			else
				return DocumentSource.get(document);
		}
	} /* SelectionSourceGenerator */

	// --------------

	public static class LayerSourceGenerator extends SourceGenerator
	{
		/**
		 * Layer and document are held weakly. Once either is collected, getSource returns null and
		 * isValid drops the target.
		 */
		public LayerSourceGenerator(@NonNull final Layer layer, @NonNull final Document document)
		{
			layerRef = new WeakReference<>(layer);
			documentRef = new WeakReference<>(document);
		}

		// ============
		// METHODS
		// ============
		@Override
		protected Source getSource()
		{
			final Layer layer = layerRef.get();
			if (layer == null)
				return null;

			final Document document = documentRef.get();
			if (document == null)
				return null;

			return LayerSource.get(layer, document);
		}

		// ============
		// OBJECT
		// ============
		@Override
		public String toString()
		{
			return OH.format(this, "layer=%s", layerRef.get());
		}

		// ============
		// VARS
		// ============
		WeakReference<Layer> layerRef;
		@NonNull
		WeakReference<Document> documentRef;
	} /* LayerSourceGenerator */

	// --------------

	public static class DocumentSourceGenerator extends SourceGenerator
	{
		/**
		 * Held weakly. After the document is collected, getSource returns null and the target is
		 * removed.
		 */
		public DocumentSourceGenerator(@NonNull final Document document)
		{
			documentRef = new WeakReference<>(document);
		}

		// ============
		// METHODS
		// ============
		@Override
		protected Source getSource()
		{
			final Document document = documentRef.get();
			if (document == null)
				return null;

			return DocumentSource.get(document);
		}

		// ============
		// OBJECT
		// ============
		@Override
		public String toString()
		{
			return OH.format(this, "doc=%s", documentRef.get());
		}

		// ============
		// VARS
		// ============
		WeakReference<Document> documentRef;
	} /* DocumentSourceGenerator */

	// ======================================================== PENDING STATE EXCEPTION

	/**
	 * To be thrown when the situation is awaiting for something to happen in the future (ex: the GL context not being ready yet)
	 * ||| The Worker loop will just skip the target, to be revisited later once valid
	 */
	private static class PendingStateException extends Exception
	{
		static final private long serialVersionUID = 8374982731198772813L;
	}
}
