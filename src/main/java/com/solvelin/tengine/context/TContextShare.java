/*
 * Tracks the live EGL contexts of one share group so that a new context can be created sharing
 * with one of them. TContext adds a context when it registers it and removes it before destroying
 * it.
 */
package com.solvelin.tengine.context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Identity of an EGL share group: contexts of one share see the same textures and programs.
 * Holds the live contexts of the group, one of which new contexts share with.
 */
public class TContextShare {
	private final List<EGLContext> contexts = new ArrayList<>();

	synchronized void add(@NonNull EGLContext context) {
		contexts.add(context);
	}

	synchronized void remove(@NonNull EGLContext context) {
		contexts.remove(context);
	}

	/** Context to pass as share_context to eglCreateContext */
	@NonNull
	synchronized EGLContext getShareContext() {
		// The oldest live context is used; with none left, EGL_NO_CONTEXT makes the next context
		// start a fresh group.
		return contexts.isEmpty() ? EGL10.EGL_NO_CONTEXT : contexts.get(0);
	}

	/** False once every context of the group is destroyed, and with them its GL objects */
	public synchronized boolean isAlive() {
		return !contexts.isEmpty();
	}
}
