/*
 * Caches one value per share group without keeping the share or the value alive: the map holds its
 * keys weakly, and each value sits in a WeakReference.
 */
package com.solvelin.tengine.context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** One weakly held value per context share, as ThreadLocal holds one per thread */
public class TContextShareLocalWeak<T> {
	private final WeakHashMap<TContextShare, WeakReference<T>> values = new WeakHashMap<>();

	/** Reference held for the share of this thread's current context, or null if none */
	@Nullable
	public WeakReference<T> getReference() {
		TContextShare share = TEgl.contextShareIfAny();
		if (share == null)
			return null;
		synchronized (values) {
			return values.get(share);
		}
	}

	@Nullable
	public T get(@Nullable TContextShare share) {
		WeakReference<T> ref;
		synchronized (values) {
			ref = values.get(share);
		}
		// A missing entry and a collected value both give null.
		return ref == null ? null : ref.get();
	}

	/** True when the share holds a value that is still alive */
	public boolean contains(@Nullable TContextShare share) {
		return get(share) != null;
	}

	public void set(@Nullable TContextShare share, @Nullable T value) {
		synchronized (values) {
			// Setting null stores a reference to null, so contains then returns false; a null
			// share is a valid key.
			values.put(share, new WeakReference<>(value));
		}
	}
}
