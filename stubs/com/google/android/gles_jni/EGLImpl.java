// Stand-in for the EGL10 driver (the native com.google.android.gles_jni.EGLImpl that EGLContext.getEGL()
// returns) on the Robolectric host, which has no GPU. Robolectric cannot shadow it (javax classes load outside
// its sandbox), so this class takes its place on the class path. One display with one RGBA8888 ES2 config;
// contexts and surfaces are handles only (surfaces keep their size), made current per thread; GL10 calls do
// nothing. No pixel is computed. GLES20 and GLSurfaceView are stood in for by the Robolectric shadows in
// src/test/java/com/solvelin/tengine/standin.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLImpl implements EGL10 {
	public static final int MAX_SIZE = 4096;

	private static final EGLDisplay DISPLAY = new EGLDisplay() {
	};
	private static final EGLConfig CONFIG = new EGLConfig() {
	};
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
	private static final Map<EGLSurface, int[]> surfaceSizes = new WeakHashMap<>();
	/** Context, draw and read surface current on each thread */
	private static final ThreadLocal<Object[]> current = new ThreadLocal<>();

	@Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }

	@Override public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	@Override public boolean eglTerminate(EGLDisplay display) { return true; }

	/**
	 * Ignores attribs and always offers the single config, where a driver returns only configs
	 * matching the list.
	 */
	@Override public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		return eglGetConfigs(display, configs, size, count);
	}

	@Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		if (configs != null && size > 0)
			configs[0] = CONFIG;
		count[0] = 1;
		return true;
	}

	@Override public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		switch (attribute) {
			case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE: value[0] = 8; break;
			case EGL_BUFFER_SIZE: value[0] = 32; break;
			case EGL_RENDERABLE_TYPE: value[0] = 4; break; // EGL_OPENGL_ES2_BIT
			case EGL_SURFACE_TYPE: value[0] = EGL_WINDOW_BIT | EGL_PBUFFER_BIT; break;
			case EGL_MAX_PBUFFER_WIDTH: case EGL_MAX_PBUFFER_HEIGHT: value[0] = MAX_SIZE; break;
			case EGL_MAX_PBUFFER_PIXELS: value[0] = MAX_SIZE * MAX_SIZE; break;
			default: value[0] = 0;
		}
		return true;
	}

	@Override public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContext() {
			@Override public GL getGL() { return GL; }
		};
	}

	@Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

	@Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = attribute == 0x3098 ? 2 : 0; // EGL_CONTEXT_CLIENT_VERSION
		return true;
	}

	@Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		int[] size = new int[2];
		for (int i = 0; attribs != null && i + 1 < attribs.length; i += 2)
			if (attribs[i] == EGL_WIDTH)
				size[0] = attribs[i + 1];
			else if (attribs[i] == EGL_HEIGHT)
				size[1] = attribs[i + 1];
		return _surface(size);
	}

	/** The size of the window is known when the native window is given as {width, height} (see StandInGLSurfaceView) */
	@Override public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribs) {
		return _surface(nativeWindow instanceof int[] ? ((int[]) nativeWindow).clone() : new int[2]);
	}

	@Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribs) {
		return _surface(new int[2]);
	}

	private static EGLSurface _surface(int[] size) {
		EGLSurface s = new EGLSurface() {
		};
		synchronized (surfaceSizes) {
			surfaceSizes.put(s, size);
		}
		return s;
	}

	/**
	 * The size stays in surfaceSizes, so eglQuerySurface still answers for a destroyed surface,
	 * where a driver would fail it.
	 */
	@Override public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

	@Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		int[] size;
		synchronized (surfaceSizes) {
			size = surfaceSizes.get(surface);
		}
		if (size == null)
			return false;
		value[0] = attribute == EGL_WIDTH ? size[0] : attribute == EGL_HEIGHT ? size[1] : 0;
		return true;
	}

	@Override public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		current.set(context == null || EGL_NO_CONTEXT.equals(context) ? null : new Object[]{context, draw, read});
		return true;
	}

	@Override public EGLContext eglGetCurrentContext() {
		Object[] c = current.get();
		return c != null ? (EGLContext) c[0] : EGL_NO_CONTEXT;
	}

	@Override public EGLDisplay eglGetCurrentDisplay() {
		return current.get() != null ? DISPLAY : EGL_NO_DISPLAY;
	}

	@Override public EGLSurface eglGetCurrentSurface(int readDraw) {
		Object[] c = current.get();
		return c == null ? EGL_NO_SURFACE : (EGLSurface) (readDraw == EGL_READ ? c[2] : c[1]);
	}

	@Override public String eglQueryString(EGLDisplay display, int name) {
		return name == EGL_VENDOR ? "Robolectric stand-in" : name == EGL_VERSION ? "1.4 stand-in" : "";
	}

	/**
	 * Nothing is presented; a driver posts the back buffer to the window.
	 */
	@Override public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
	@Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return true; }
	/**
	 * Always EGL_SUCCESS, even after eglQuerySurface returned false, whereas a driver reports the
	 * error of the last failing call.
	 */
	@Override public int eglGetError() { return EGL_SUCCESS; }
	@Override public boolean eglWaitGL() { return true; }
	@Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
	@Override public boolean eglReleaseThread() { return true; }
}
