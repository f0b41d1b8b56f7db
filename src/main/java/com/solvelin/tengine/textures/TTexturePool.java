/*
 * Keeps released, writable textures for reuse, keyed by exact width and height. obtain takes the
 * newest same-sized entry or creates a new writable texture. release appends to the list, then
 * trims the oldest entries until the total pixel count fits maxPixels, running TRenderer.GC() when
 * anything was dropped.
 */
package com.solvelin.tengine.textures;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

public class TTexturePool
{
	/**
	 * Oldest entries sit at index 0 and newest at the end. Every access locks on this list.
	 */
	@NonNull
	final List<TTexture> pool = new ArrayList<>();
	/**
	 * Zero disables trimming.
	 */
	private int maxPixels;

	TTexturePool(@IntRange(from = 0) int maxPixels)
	{
		this.maxPixels = maxPixels;
	}

	public void setMaxPixels(@IntRange(from = 0) int maxPixels)
	{
		this.maxPixels = maxPixels;
		// Lowering the limit trims at once, without waiting for the next release.
		_removeOverflowEntries();
	}

	@NonNull
	public TTexture obtain(@IntRange(from = 1) int width, @IntRange(from = 1) int height)
	{
		TTexture rez;
		synchronized (pool)
		{
			if (pool.size() > 0)
			{
				// Scanning from the end prefers the newest match, and removing index i leaves the
				// unscanned lower indices unchanged.
				for (int i = pool.size() - 1; i >= 0; i--)
				{
					rez = pool.get(i);
					if (rez.isReadOnly())
						pool.remove(i);
					else if (rez.getWidth() == width && rez.getHeight() == height)
					{
						rez = pool.remove(i);
						return rez;
					}
				}
			}
		}
		rez = new TTexture(width, height, false);
		return rez;
	}

	public void release(@NonNull TTexture texture)
	{
		if (texture.isReadOnly())
		{
			D.w("[TTexturePool] release() called with read-only texture");
			return;
		}

		synchronized (pool)
		{
			pool.add(texture);
			_removeOverflowEntries();
		}
	}

	private void _removeOverflowEntries()
	{
		if (maxPixels > 0)
		{
			boolean call_gc = false;
			synchronized (pool)
			{
				int sum_pixels = 0;
				for (TTexture texture : pool)
					sum_pixels += texture.getWidth() * texture.getHeight();
				D.i("[TTexturePool] sumPixels=" + EditorHelper.KB(sum_pixels) + " / " + EditorHelper.KB(maxPixels));
				// drop the oldest entries until the pool fits the limit
				while (sum_pixels > maxPixels)
				{
					// With a 1000-pixel limit and a pool holding 20x20 (400) then 30x30 (900), the
					// sum is 1300, so the 400 entry goes and 900 remains.
					TTexture removed_texture = pool.remove(0);
					sum_pixels -= removed_texture.getWidth() * removed_texture.getHeight();
					call_gc = true;
				}
			}
			// GC runs after the lock is released.
			if (call_gc)
				TRenderer.GC();
		}
	}
}
