/*
 * Lets filters read a partial render context. Each getter falls back to full-image values when no
 * context is set: zoom 1, the source's width and height, and offsets of 0. The static rows helper
 * spreads per-row work over a CoreExecutor and reports through the progress listener that all ops
 * share.
 */
package com.zalvotec.BitmapEditor.filters.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.CoreExecutor;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.util.function.IntConsumer;

public abstract class AbstractPartialBufferedImageOp extends AbstractBufferedImageOp
{

	/**
	 * Null means the whole image is rendered, and every getter checks for it.
	 */
	AbstractTransformFilter.PartialRenderContext prc;

	AbstractPartialBufferedImageOp(ProgressEvents event)
	{
		super(event);
	}

	public void setPartialRenderContext(AbstractTransformFilter.PartialRenderContext prc)
	{
		this.prc = prc;
	}

	public AbstractTransformFilter.PartialRenderContext getPartialRenderContext()
	{
		return prc;
	}

	protected float getOrigZoom()
	{
		return prc != null ? prc.origZoom : 1;
	}

	protected float getOrigWidth(BufferedImage src)
	{
		return getOrigWidth(src.getWidth());
	}

	protected float getOrigWidth(int srcWidth)
	{
		return prc != null ? prc.origW : srcWidth;
	}

	protected float getOrigHeight(BufferedImage src)
	{
		return getOrigHeight(src.getHeight());
	}

	protected float getOrigHeight(int srcHeight)
	{
		return prc != null ? prc.origH : srcHeight;
	}

	protected float getOrigSize(BufferedImage src)
	{
		return getOrigSize(src.getWidth(), src.getHeight());
	}

	protected float getOrigSize(int srcWidth, int srcHeight)
	{
		// The smaller side, so an 800 by 600 source gives 600.
		return Math.min(getOrigWidth(srcWidth), getOrigHeight(srcHeight));
	}

	protected int getPartialRenderOffsetX()
	{
		return prc != null ? (int) prc.offsetX : 0;
	}

	protected int getPartialRenderOffsetY()
	{
		return prc != null ? (int) prc.offsetY : 0;
	}

	/** Runs row.accept(y) for each of h rows of width w under progress, on several threads for large images; stops when cancelled. */
	static void rows(int w, int h, final IntConsumer row)
	{
		event.onStartProgress("Applying effect", h);
		// Below 100000 pixels the executor prefers one thread, so a 300 by 300 image (90000) stays
		// single-threaded.
		final CoreExecutor executor = new CoreExecutor(event).setPreferSingleThreaded(w * h < 100000);
		for (int y = 0; y < h; y++)
		{
			final int yf = y;
			executor.submit(() ->
			{
				// When onProgress returns true the row is skipped, so cancelling turns all
				// remaining queued rows into no-ops.
				if (!event.onProgress(executor.getProgress()))
					row.accept(yf);
			});
		}
		executor.executeAllTasks();
		event.onEndProgress("Applying effect");
	}
}
