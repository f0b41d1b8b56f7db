/*
 * Wraps a few EGL10 calls so that a failure throws instead of returning false or a no-object
 * value, and initialises the default display once. error() reads the pending EGL error and turns
 * it into a GLException carrying the error's name.
 */
package com.solvelin.tengine.gl;

import android.opengl.GLException;

import androidx.annotation.NonNull;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** EGL10 access; failed calls throw android.opengl.GLException naming the EGL error (e.g. EGL_BAD_CONTEXT) */
public class XEGL {

	public static final EGL10 EGL = (EGL10) EGLContext.getEGL();

	/**
	 * The names are in the order of the EGL error codes, starting at EGL_SUCCESS, so an error's
	 * offset from EGL_SUCCESS indexes this table.
	 */
	private static final String[] ERROR_NAMES = {"EGL_SUCCESS", "EGL_NOT_INITIALIZED", "EGL_BAD_ACCESS",
			"EGL_BAD_ALLOC", "EGL_BAD_ATTRIBUTE", "EGL_BAD_CONFIG", "EGL_BAD_CONTEXT", "EGL_BAD_CURRENT_SURFACE",
			"EGL_BAD_DISPLAY", "EGL_BAD_MATCH", "EGL_BAD_NATIVE_PIXMAP", "EGL_BAD_NATIVE_WINDOW",
			"EGL_BAD_PARAMETER", "EGL_BAD_SURFACE", "EGL_CONTEXT_LOST"};

	private static EGLDisplay defaultDisplay;

	/** The default display, initialised on first use */
	@NonNull
	public static synchronized EGLDisplay getDefaultDisplay() {
		if (defaultDisplay == null) {
			EGLDisplay display = EGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// On failure defaultDisplay stays null, so the next call tries again; the version
			// numbers written into the array are not kept.
			if (display == EGL10.EGL_NO_DISPLAY || !EGL.eglInitialize(display, new int[2]))
				throw error("eglInitialize");
			defaultDisplay = display;
		}
		return defaultDisplay;
	}

	@GLThread
	public static boolean eglMakeCurrent(@NonNull EGLDisplay display, @NonNull EGLSurface draw, @NonNull EGLSurface read, @NonNull EGLContext context) {
		if (!EGL.eglMakeCurrent(display, draw, read, context))
			throw error("eglMakeCurrent");
		// Returns true or throws; it never returns false.
		return true;
	}

	@NonNull
	public static EGLSurface eglCreatePbufferSurface(@NonNull EGLDisplay display, @NonNull EGLConfig config, @NonNull int[] attribs) {
		EGLSurface surface = EGL.eglCreatePbufferSurface(display, config, attribs);
		if (surface == null || surface == EGL10.EGL_NO_SURFACE)
			throw error("eglCreatePbufferSurface");
		return surface;
	}

	public static void eglDestroySurface(@NonNull EGLDisplay display, @NonNull EGLSurface surface) {
		if (!EGL.eglDestroySurface(display, surface))
			throw error("eglDestroySurface");
	}

	/** Exception for the failed function with the pending EGL error */
	@NonNull
	public static GLException error(@NonNull String function) {
		// eglGetError reports the last EGL call on this thread, so error() must be called right
		// after the call that failed.
		int e = EGL.eglGetError();
		int i = e - EGL10.EGL_SUCCESS;
		// EGL_BAD_CONTEXT, which is 6 above EGL_SUCCESS, gives index 6 and its name; a code
		// outside the table is shown in hex.
		return new GLException(e, function + " failed: " + (i >= 0 && i < ERROR_NAMES.length ? ERROR_NAMES[i] : "0x" + Integer.toHexString(e)));
	}
}
