/*
 * Creates or wraps an EGL context for OpenGL ES 2, records the share group it belongs to, and
 * mirrors the viewport, scissor and blend state set through it. Each setter updates its field,
 * calls GLES20 and returns the old value, so code such as TFramebuffer can apply a state and
 * restore the previous one in a finally block. A static weak map from EGLContext to share lets a
 * wrapped context find its group.
 */
package com.solvelin.tengine.context;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XEGL;

import java.io.Serializable;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * An EGL context (ES 2) with the GL state the engine changes: viewport, scissor, blending.
 * The setters apply the state to the current GL context (which must be this one) and return the
 * previous state, so callers can restore it.
 */
public class TContext {
	/** Share of every context this class created or wrapped */
	private static final WeakHashMap<EGLContext, TContextShare> shares = new WeakHashMap<>();

	@NonNull private final EGLDisplay display;
	@NonNull private final EGLConfig config;
	@NonNull private final EGLContext context;
	@NonNull private final TContextShare share;
	private int makeCurrentCount;

	/**
	 * These hold the last values set through this object, starting empty, disabled and at
	 * GL_DEFAULT; they do not see GL calls made elsewhere.
	 */
	@NonNull private Rect viewport = new Rect(), scissor = new Rect();
	private boolean scissorTestEnabled, blendEnabled;
	@NonNull private BlendMode blendMode = BlendMode.GL_DEFAULT;

	/** New context on the default display, in the given share group or in a new one */
	public TContext(@Nullable TContextShare share) {
		this(XEGL.getDefaultDisplay(), TEgl.chooseConfig(XEGL.getDefaultDisplay()), share);
	}

	/** New context in the given share group or in a new one */
	public TContext(@NonNull EGLDisplay display, @NonNull EGLConfig config, @Nullable TContextShare share) {
		this.display = display;
		this.config = config;
		// A null share starts a new group whose share context is EGL_NO_CONTEXT, so the first
		// context shares with none and later ones share with the group's first live context.
		this.share = share != null ? share : new TContextShare();
		// The attribute list asks for an ES 2 client version and is ended by EGL_NONE.
		context = XEGL.EGL.eglCreateContext(display, config, this.share.getShareContext(),
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
		if (context == null || context == EGL10.EGL_NO_CONTEXT)
			throw XEGL.error("eglCreateContext");
		_register();
	}

	/** Wraps an existing context, e.g. the current one of a GLSurfaceView; its share is kept if known */
	public TContext(@NonNull EGLDisplay display, @NonNull EGLConfig config, @NonNull EGLContext context) {
		this.display = display;
		this.config = config;
		this.context = context;
		TContextShare known;
		synchronized (shares) {
			known = shares.get(context);
		}
		share = known != null ? known : new TContextShare();
		// A context that is already known keeps its registration, so wrapping it again neither
		// makes a new share nor adds it twice to the group's list.
		if (known == null)
			_register();
	}

	private void _register() {
		synchronized (shares) {
			// The map is static and read by every instance, so access to it is synchronized on the
			// map.
			shares.put(context, share);
		}
		share.add(context);
	}

	@NonNull public EGLDisplay getEGLDisplay() { return display; }
	@NonNull public EGLConfig getEGLConfig() { return config; }
	@NonNull public EGLContext getEGLContext() { return context; }
	@NonNull public GL10 getGL() { return (GL10) context.getGL(); }
	@NonNull public TContextShare getShare() { return share; }

	/** Attribute of this context's config, 0 if it cannot be read */
	public int getConfigAttribute(int attribute) {
		int[] value = new int[1];
		return XEGL.EGL.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}

	public int getMakeCurrentCount() { return makeCurrentCount; }
	public void incrementMakeCurrentCount() { makeCurrentCount++; }

	@GLThread @NonNull
	public Rect setViewport(@NonNull Rect r) {
		return setViewport(r.left, r.top, r.width(), r.height());
	}

	@GLThread @NonNull
	public Rect setViewport(int x, int y, int width, int height) {
		Rect old = viewport;
		// Width and height become right and bottom: (10, 20, 100, 50) is stored as Rect(10, 20,
		// 110, 70).
		viewport = new Rect(x, y, x + width, y + height);
		GLES20.glViewport(x, y, width, height);
		// Each call stores a new Rect, so this class never changes the returned old one later, and
		// it can be passed back to restore the state.
		return old;
	}

	@GLThread @NonNull
	public Rect setScissor(@NonNull Rect r) {
		return setScissor(r.left, r.top, r.width(), r.height());
	}

	@GLThread @NonNull
	public Rect setScissor(int x, int y, int width, int height) {
		Rect old = scissor;
		scissor = new Rect(x, y, x + width, y + height);
		GLES20.glScissor(x, y, width, height);
		return old;
	}

	@NonNull
	public Rect getScissor() {
		// Returns a copy, so callers cannot change the tracked scissor.
		return new Rect(scissor);
	}

	@GLThread
	public boolean setScissorTestEnabled(boolean enabled) {
		boolean old = scissorTestEnabled;
		scissorTestEnabled = enabled;
		_setEnabled(GLES20.GL_SCISSOR_TEST, enabled);
		return old;
	}

	@GLThread
	public boolean setBlendEnabled(boolean enabled) {
		boolean old = blendEnabled;
		blendEnabled = enabled;
		_setEnabled(GLES20.GL_BLEND, enabled);
		return old;
	}

	@GLThread @NonNull
	public BlendMode setBlendMode(@NonNull BlendMode mode) {
		BlendMode old = blendMode;
		blendMode = mode;
		// Only the equations and factors are set; setBlendEnabled switches blending on and off.
		GLES20.glBlendEquationSeparate(mode.equationRGB, mode.equationA);
		GLES20.glBlendFuncSeparate(mode.srcRGB, mode.dstRGB, mode.srcA, mode.dstA);
		return old;
	}

	private static void _setEnabled(int cap, boolean enabled) {
		if (enabled)
			GLES20.glEnable(cap);
		else
			GLES20.glDisable(cap);
	}

	public void destroy() {
		// The context is removed from the share first, so getShareContext stops returning it
		// before it is destroyed.
		share.remove(context);
		XEGL.EGL.eglDestroyContext(display, context);
	}

	/**
	 * Blend equations and factors (GLES20 constants) for color and alpha. Colors are premultiplied
	 * by alpha throughout the engine.
	 */
	public static class BlendMode implements Serializable {
		private static final long serialVersionUID = 5817093391206423617L;

		/** The source drawn over the destination */
		public static final BlendMode SRC_OVER = new BlendMode(GLES20.GL_FUNC_ADD, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		/** The source drawn behind the destination */
		public static final BlendMode DST_OVER = new BlendMode(GLES20.GL_FUNC_ADD, GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE);
		/** State of a new GL context */
		static final BlendMode GL_DEFAULT = new BlendMode(GLES20.GL_FUNC_ADD, GLES20.GL_ONE, GLES20.GL_ZERO);

		/**
		 * With premultiplied colors, SRC_OVER computes src + dst * (1 - srcA): half-transparent
		 * red (0.5, 0, 0, 0.5) over opaque blue gives (0.5, 0, 0.5, 1). GL_DEFAULT computes src *
		 * 1 + dst * 0, which replaces the destination.
		 */
		public int equationRGB, srcRGB, dstRGB, equationA, srcA, dstA;

		/**
		 * Gives the color and alpha parts the same equation and factors; the fields are public and
		 * can be changed afterwards.
		 */
		public BlendMode(int equation, int src, int dst) {
			equationRGB = equationA = equation;
			srcRGB = srcA = src;
			dstRGB = dstA = dst;
		}

		@Override public String toString() {
			return OH.format(this, "rgb=0x%x(0x%x, 0x%x), a=0x%x(0x%x, 0x%x)", equationRGB, srcRGB, dstRGB, equationA, srcA, dstA);
		}
	}
}
