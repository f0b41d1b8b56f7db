/*
 * A TTexturePool that can be emptied on demand; clear locks the inherited pool object while
 * emptying it.
 */
package com.solvelin.tengine.textures;

import androidx.annotation.IntRange;

/** A texture pool a component keeps for its passes; clear() drops what it holds */
public class TStoreTexturePool extends TTexturePool {

	public TStoreTexturePool(@IntRange(from = 0) int maxPixels) {
		super(maxPixels);
	}

	/** Forgets the pooled textures; their GL storage goes with their context or on collection */
	public void clear() {
		synchronized (pool) {
			pool.clear();
		}
	}
}
