// Stand-in for the window surface of a GLSurfaceView under Robolectric, which has none: once the view is
// attached and laid out, its holder reports the surface created and its size, so the view's own GL thread (real
// GLSurfaceView code, on the stand-ins EGLImpl in stubs/ and StandInGLES20) runs the renderer's
// onSurfaceCreated, onSurfaceChanged and onDrawFrame. Nothing is shown.
package com.solvelin.tengine.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * setRenderer installs a window-surface factory and two listeners, then hands the renderer to the
 * real view. Layout and attach events feed _deliver, which stores the size before it calls the
 * view's surfaceCreated and surfaceChanged. So the factory reads a size that has already been set.
 * Each view is kept weakly so that reset can stop its GL thread.
 */
@Implements(GLSurfaceView.class)
public class StandInGLSurfaceView extends ShadowSurfaceView {
	/**
	 * Copy-on-write lets reset iterate while another thread adds. Weak references keep no finished
	 * test's view alive.
	 */
	private static final List<WeakReference<GLSurfaceView>> views = new CopyOnWriteArrayList<>();

	@RealObject private GLSurfaceView realView;
	/**
	 * True from the first size delivered until detach; it keeps surfaceCreated to once per attach.
	 */
	private boolean created;
	private int width, height;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// the stand-in EGLImpl (stubs/) takes the window size as native window
		realView.setEGLWindowSurfaceFactory(new GLSurfaceView.EGLWindowSurfaceFactory() {
			// Runs on the GL thread and reads width and height only at that moment.
			@Override public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
				return egl.eglCreateWindowSurface(display, config, new int[]{width, height}, null);
			}
			@Override public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
				egl.eglDestroySurface(display, surface);
			}
		});
		// Calls the real setRenderer, which starts the GL thread; calling realView.setRenderer
		// would land in this method again.
		reflector(GLSurfaceViewReflector.class, realView).setRenderer(renderer);
		views.add(new WeakReference<>(realView));
		realView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> _deliver(r - l, b - t));
		realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) { _deliver(v.getWidth(), v.getHeight()); }
			@Override public void onViewDetachedFromWindow(View v) { created = false; }
		});
	}

	/**
	 * Ignores empty sizes and repeats. An attach at 0 x 0 does nothing. A layout of 320 x 470 then
	 * calls surfaceCreated and surfaceChanged, and the same size again does nothing. A later 470 x
	 * 320 calls surfaceChanged only.
	 */
	private void _deliver(int w, int h) {
		if (w <= 0 || h <= 0 || created && w == width && h == height)
			return;
		width = w;
		height = h;
		SurfaceHolder holder = realView.getHolder();
		if (!created) {
			created = true;
			realView.surfaceCreated(holder);
		}
		realView.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
	}

	/** Ends the GL threads of the test that ran */
	@Resetter
	public static void reset() {
		for (WeakReference<GLSurfaceView> ref : views) {
			GLSurfaceView v = ref.get();
			// requestExitAndWait blocks until the thread has ended, so no renderer outlives its
			// test; views already collected are skipped.
			Object thread = v == null ? null : reflector(GLSurfaceViewReflector.class, v).getGLThread();
			if (thread != null)
				ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
		}
		views.clear();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct void setRenderer(GLSurfaceView.Renderer renderer);
		@Accessor("mGLThread") Object getGLThread();
	}
}
