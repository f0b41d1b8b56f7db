package com.solvelin.tengine.context;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.In;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XEGL;
import com.solvelin.tengine.gl.XGLH;
import com.zalvotec.debug.D;

import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL management for a Thread that has a current Context
 *
 * WARNING: must not be used from the UI Thread
 */
public class TEgl {

	protected static final boolean DEBUG = false;
	// DEBUG_BINDING_DENSITY should be set manually if you have problems with frequent context change - see _checkBindingDensity()
	private static final boolean DEBUG_BINDING_DENSITY = false;
	private static final String TAG = "TEgl";
	// This map contains a list of threads with their current context/surface
	private static final WeakHashMap<Thread, Binding> bindings;

	/**
	 * One thread's context/surface pair, as stored in bindings.
	 */
	public static class Binding {
		@NonNull protected TContext context;
		@NonNull protected TSurface surface;
		public Binding(@NonNull TContext context, @NonNull TSurface surface) {
			this.context = context;
			this.surface = surface;
		}
		@NonNull public TContext getContext() { return context; }
		@NonNull public TSurface getSurface() { return surface; }
		@Override public String toString() {
			return OH.format(this, "context=%s, surface=%s", context, surface);
		}
	}

	static {
		bindings = new WeakHashMap<>();
	}

	///////////////////////////////
	// utility GL/EGL substitutions
	///////////////////////////////

	/** Utility method
	 * Sets this thread's EGL context and surface
	 * The context and surface should be related (usually they should be the same size)
	 * @param context - new binding's target EGLContext wrapper (to be bound to current Thread)
	 * @param surface - new binding's target EGLSurface wrapper (to be used as egl draw/read surface on current Thread)
	 * @throws IllegalStateException
	 * @throws GLException
	 * @see #bind(Binding)
	 * @see #updateCurrent(TContext, TSurface)
	 * @see #bindings
	 */
	public static void bind(@NonNull TContext context, @NonNull TSurface surface) {
		_debug("bind(context=" + context + ", surface=" + surface + ")");

		_checkThread();
		if (DEBUG_BINDING_DENSITY)
			_checkBindingDensity();

		try {
			if (!XEGL.eglMakeCurrent(context.getEGLDisplay(), surface.getDraw(), surface.getRead(), context.getEGLContext()))
				throw new RuntimeException("Could not make context current");
		} catch (GLException ex) {
			// Only EGL_BAD_CONTEXT is reported. Every GLException is still rethrown to the caller.
			if (ex.getMessage().contains("EGL_BAD_CONTEXT"))
				TEA.sendDebugEvent("TEgl.bind() EGL_BAD_CONTEXT", "info=" + TEA.stdInfo());
			throw ex;
		}

		// Reached only after eglMakeCurrent succeeded, so a failed bind leaves the thread's
		// recorded binding unchanged.
		updateCurrent(context, surface);
	}

	/** Calls {@link #bind(TContext, TSurface)} with binding already wrapping context and surface */
	public static void bind(@NonNull Binding binding) { bind(binding.context, binding.surface); }


	/** Called after EGL context/surface is changed in order to finish the job: setup viewport and remember current binding */
	@NonNull @WorkerThread
	public static Binding updateCurrent(@NonNull TContext context, @NonNull TSurface surface) {
		_checkThread();

		Thread t = Thread.currentThread();

		// associate the current context/surface with the current thread
		Binding binding;
		// WeakHashMap is not thread-safe, so every access to bindings locks on the map. Threads
		// are weak keys, so entries of collected threads can disappear.
		synchronized (bindings) {
			binding = new Binding(context, surface);
			bindings.put(t, binding);
		}

		// setup viewport and scissor box for the drawn surface
		if (context.getMakeCurrentCount() == 0) {
			context.setViewport(0, 0, surface.getDrawWidth(), surface.getDrawHeight());
			context.setScissor(0, 0, surface.getDrawWidth(), surface.getDrawHeight());
		}

		// Incremented after the zero check so the first bind still sees a count of 0.
		context.incrementMakeCurrentCount();

		// Must run after the map update above: with this thread's binding already stored,
		// insureCapabilitiesRead finds a context and reads from it instead of calling
		// bindCompatible() again.
		insureCapabilitiesRead();

		return binding;
	}

	////////////////////////
	// GL context Utilities
	////////////////////////

	/** share with current bound (if any) */
	@Nullable @WorkerThread
	public static Binding bindCompatible() {
		return bindCompatible(0, 0, null);
	}

	/** Calls {@link #bindCompatible(int, int, TContextShare)} without surface size requirements */
	@Nullable @WorkerThread
	public static Binding bindCompatible(@Nullable TContextShare share) {
		return bindCompatible(0, 0, share);
	}

	/**
	 * Insures there is a compatible context/surface pair bound to current thread:
	 * - if share is null, a compatible context will be used (if any)
	 * - if both width and height are 0, a 1x1 surface is used
	 * @param width target compatible surface width (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @param height target compatible surface height (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @param share target compatible context's shared resources; only resources shared with this will be accessible (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @return the previous binding if a new binding was applied, otherwise null
	 * @throws IllegalStateException
	 * @throws GLException
	 * @throws NullPointerException
	 * @see #bind(TContext, TSurface)
	 * @see #updateCurrent(TContext, TSurface)
	 * @see #bindCompatible()
	 * @see #bindCompatible(TContextShare)
	 * @see #_bindCompatible(int, int, TContextShare, TContext)
	 */
	@Nullable @WorkerThread
	public static Binding bindCompatible(@IntRange(from = 0) int width, @IntRange(from = 0) int height, @Nullable TContextShare share) {
		return _bindCompatible(width, height, share, null);
	}

	/////////////////
	// GLCapabilities
	/////////////////

	/** Current GL_VENDOR */
	@Nullable public static String GPU_VENDOR;
	/** Current GL_RENDERER */
	@Nullable public static String GPU_RENDERER;
	/** Current GL_VERSION */
	@Nullable public static String GPU_VERSION;
	/** Current GL_SHADING_LANGUAGE_VERSION */
	@Nullable public static String GPU_SHADING_LANGUAGE_VERSION;
	/** Max image size, limited by MAX_TEXTURE_SIZE and the max pbuffer size */
	private static Point MAX_IMAGE_SIZE;
	/** Current MAX_FRAGMENT_UNIFORM_VECTORS size */
	public static int MAX_FRAGMENT_UNIFORM_VECTORS;
	/** Current GL_OES_texture_npot */
	public static boolean OES_texture_npot;

	/** True once the capabilities above have been read */
	public static boolean CAPABILITIES_READ = false;
	/** BUG on Adreno 200 where reusing shaders crashes */
	public static boolean BUG_SHADER_REUSE_CRASHES;
	/** BUG on Adreno 4xx/5xx where using 2 contexts corrupts render */
	public static boolean BUG_CORRUPTED_MULTI_CONTEXT_RENDER;

	////////////////
	// GL Accessors
	////////////////

	/** Gets current thread's binding or raises an exception
	 * @return the current bound binding
	 * @throws IllegalStateException if there is no bound binding
	 * @see #bindingIfAny()
	 * @see #contextIfAny()
	 * @see #surfaceIfAny()
	 */
	@NonNull public static Binding binding() {
		Binding r = bindingIfAny();
		if (r == null)
			throw new IllegalStateException("No current binding found");
		return r;
	}

	/** Gets current thread's binding
	 * @return the current bound binding (if any)
	 * @see #binding()
	 */
	@Nullable
	public static Binding bindingIfAny() {
		Binding r;
		synchronized (bindings) { r = bindings.get(Thread.currentThread()); }
		return r;
	}

	@NonNull public static TContextShare contextShare() { return context().getShare(); }
	@Nullable public static TContextShare contextShareIfAny() { TContext c = contextIfAny(); return c == null ? null : c.getShare(); }

	/**
	 * Gets current binding's context
	 * @return the current bound binding context
	 * @throws IllegalStateException if there is no bound context
	 * @see #contextIfAny()
	 */
	@NonNull public static TContext context() {
		TContext c = contextIfAny();
		if (c == null)
			throw new IllegalStateException("No current context found");
		return c;
	}

	/**
	 * Gets current binding's context
	 * @return the current bound binding context (if any)
	 * @see #context()
	 */
	@Nullable public static TContext contextIfAny() { Binding c = bindingIfAny(); return c == null ? null : c.getContext(); }


	/**
	 * Gets current binding's surface
	 * @return the current bound binding surface
	 * @throws IllegalStateException if there is no bound surface
	 * @see #surfaceIfAny()
	 */
	@NonNull public static TSurface surface() {
		TSurface s = surfaceIfAny();
		if (s == null)
			throw new IllegalStateException("No current surface found");
		return s;
	}

	/**
	 * Gets current binding's surface
	 * May be NO_SURFACE
	 * @return the current bound binding surface (if any);
	 * @see #surface()
	 * @see TSurface#NO_SURFACE
	 */
	@Nullable public static TSurface surfaceIfAny() { Binding c = bindingIfAny(); return c == null ? null : c.getSurface(); }

	//////////////////
	// SURFACE Config
	/////////////////

	/** @return the first matching pbuffer config
	 * @throws ArrayIndexOutOfBoundsException if no config matches */
    @NonNull static EGLConfig chooseConfig(@Nullable EGLDisplay display) {
		int[] attrs = new int[]{
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
				EGL10.EGL_NONE};

		if (display == null)
            display = XEGL.getDefaultDisplay();
		int[] temp = new int[1];
        XEGL.EGL.eglChooseConfig(display, attrs, null, 0, temp);
		// Two-pass query: the first call only counts matching configs, and the second fills an
		// array of that size.
		int n = temp[0];
		EGLConfig[] configs = new EGLConfig[n];
		XEGL.EGL.eglChooseConfig(display, attrs, configs, n, temp);

		// Throws ArrayIndexOutOfBoundsException when no config matches (n == 0). The size
		// attributes are minimums, and the first config in EGL's order is taken.
		EGLConfig r = configs[0];

		return r;
	}

	protected static void _listConfig(@NonNull EGLDisplay display, @NonNull EGLConfig[] configs) {
		Log.i(TAG, "Config List {");
		for (EGLConfig config : configs) {
			Log.i(TAG, "    <d,s,r,g,b,a,t> = " + "<" +
					_getConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_RED_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE) + "," +
					_getConfigAttrib(display, config, EGL10.EGL_RENDERABLE_TYPE) +
					">");
		}
		Log.i(TAG, "}");
	}

	private static int _getConfigAttrib(@NonNull EGLDisplay display, @NonNull EGLConfig config, int attrib) {
		int[] value = new int[1];
		// A failed attribute query is reported as 0.
		return XEGL.EGL.eglGetConfigAttrib(display,
				config, attrib, value) ? value[0] : 0;
	}

	@AnyThread
	private static void _checkThread() {
		// Binding here changes the calling thread's current context, so the UI thread is rejected
		// before any EGL call.
		if (AH.isUiThread())
			throw new IllegalStateException("The main thread's GL Context should never be changed (must not run in UI thread)");
	}

	/** How often (OpenGL bindings are happening) */
	private static double bindingDensity = 1;

	/** When the last {@link #bindingDensity} check happened  */
	private static long bindingDensityLastCheck = 0;

	private static void _checkBindingDensity() {
		long ns = System.nanoTime();

		// decays by half every second and grows by 1 on each binding
		bindingDensity = bindingDensity * Math.pow(2, -(ns - bindingDensityLastCheck) / 1000000000.0);
		bindingDensity = bindingDensity + 1;
		if (bindingDensity > 10) {
			D.w("###############################################################################");
			D.w("########## BINDING IS HAPPENING TOO OFTEN AND COULD LEAD TO FREEZING ##########");
			D.w("###############################################################################");
		}
		bindingDensityLastCheck = ns;
	}

	private static void _debug(@NonNull String message) {
		if (DEBUG)
			Log.e(TAG, Thread.currentThread().getName() + ": " + message, new RuntimeException());
	}

	/** @throws IllegalStateException */
	@AnyThread
	@NonNull public static Point getFitMaxImageSize(@NonNull Point original) { return getFitMaxImageSize(original.x, original.y); }

	/** @throws IllegalStateException */
	@AnyThread
	@NonNull public static Point getFitMaxImageSize(int w, int h) {
		Point max = TEgl.getMaxImageSize();
		// Sizes already within both limits are returned unchanged, without computing a ratio.
		// Otherwise both axes are scaled by the same ratio and rounded.
		if (w <= max.x && h <= max.y) // no dimms will grow so we can optimize this
			return new Point(w, h);
		float r = ScaleMode.FIT.getRatio(w, h, max.x, max.y);
		return new Point(Math.round(w * r), Math.round(h * r));
	}

	/** No crashes if image is absurd */
	@AnyThread
	@NonNull public static Point getCutMaxImageSize(int w, int h) {
		Point max = TEgl.getMaxImageSize();
		// Each axis is clamped independently, so the aspect ratio is not kept. For example,
		// 8000x2000 with a 4096x4096 limit gives 4096x2000.
		return new Point(Math.min(w, max.x), Math.min(h, max.y));
	}

	/** @throws IllegalStateException */
	@NonNull @In public static Point getMaxImageSize() {
		// May bind a default 1x1 context on this thread on first use. Returns the cached Point
		// itself, not a copy.
		insureCapabilitiesRead();
		return MAX_IMAGE_SIZE;
	}

	/** If there is no context/surface bound a default context/surface pair will be set based on default shared resources */
	@GLThread
	public static void insureCapabilitiesRead() {
		if (!CAPABILITIES_READ) {
			// Without a binding, a default-share context with a 1x1 surface is bound. TSurface(1,
			// 1) skips the max-size check, so this does not re-enter getMaxImageSize before
			// capabilities exist.
			if (TEgl.contextIfAny() == null)
				TEgl.bindCompatible();

			TContext ctx = TEgl.context();

			GPU_VENDOR = GLES20.glGetString(GLES20.GL_VENDOR);
			GPU_RENDERER = GLES20.glGetString(GLES20.GL_RENDERER);
			GPU_VERSION = GLES20.glGetString(GLES20.GL_VERSION);
			GPU_SHADING_LANGUAGE_VERSION = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);

			// Case-insensitive substring match on the whole extension string.
			OES_texture_npot = GLES20.glGetString(GLES20.GL_EXTENSIONS).toLowerCase().contains("OES_texture_npot".toLowerCase());

			int MAX_TEXTURE_SIZE = XGLH.getInteger(GLES20.GL_MAX_TEXTURE_SIZE);
			XGLH.getInteger(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS);
			XGLH.getInteger(GLES20.GL_MAX_VIEWPORT_DIMS);
			MAX_FRAGMENT_UNIFORM_VECTORS = XGLH.getInteger(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS);

			int pbufW = ctx.getConfigAttribute(EGL10.EGL_MAX_PBUFFER_WIDTH);
			int pbufH = ctx.getConfigAttribute(EGL10.EGL_MAX_PBUFFER_HEIGHT);
			// The image limit is the smaller of texture size and pbuffer size per axis. For
			// example, texture 4096 and pbuffer 8192x2048 give 4096x2048.
			int maxW = Math.min(MAX_TEXTURE_SIZE, pbufW);
			int maxH = Math.min(MAX_TEXTURE_SIZE, pbufH);
			MAX_IMAGE_SIZE = new Point(maxW, maxH);

			// The version number must be a whole word: a renderer string with "2000" or "220" does
			// not match.
			BUG_SHADER_REUSE_CRASHES =
					GPU_RENDERER != null &&
							(GPU_RENDERER.matches(".*(Adreno).*\\b(200)\\b.*")
							);

			BUG_CORRUPTED_MULTI_CONTEXT_RENDER =
					GPU_RENDERER != null &&
							(GPU_RENDERER.matches(".*(Adreno).*\\b([45]\\d\\d)\\b.*")
					);

			// Set only after every field above is assigned, and before the TEA calls, which may
			// read these fields.
			CAPABILITIES_READ = true;

			TEA.updateGpuInfo();

			TEA.logGpu();
		}
	}

	/**
	 * Insures there is a compatible context/surface pair bound to current thread:
	 * - if share is null, a compatible context will be used (if any)
	 * - if both width and height are 0, a 1x1 surface is used
	 * - if fallback is not null, it will be used when the current context is not compatible
	 * @param width target compatible surface width (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @param height target compatible surface height (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @param share target compatible context's shared resources; only resources shared with this will be accessible (if context/surface is being changed - not used when context/surface binding is NOT changed
	 * @param fallback context to use instead of creating a new one
	 * @return the previous binding if a new binding was applied, otherwise null
	 * @throws IllegalStateException
	 * @throws GLException
	 * @throws NullPointerException
	 * @see #bindCompatible(int, int, TContextShare)
	 * @see #bind(TContext, TSurface)
	 * @see #updateCurrent(TContext, TSurface)
	 */
	@Nullable @WorkerThread private static Binding _bindCompatible(@IntRange(from = 0) int width, @IntRange(from = 0) int height, @Nullable TContextShare share, @Nullable TContext fallback) {
		_checkThread();

		TContext ctx;
		TSurface srf;

		// check if we use the binding that is already here (if any)
		Binding binding = TEgl.bindingIfAny();
		if (binding != null) {
			// there is current binding
			ctx = binding.getContext();
			srf = binding.getSurface();
			// Parsed as (share == null && fallback == null) || ctx == fallback || ctx.getShare()
			// == share. With no requirements, any current context counts as compatible.
			boolean isCompatible = share == null && fallback == null || ctx == fallback || ctx.getShare() == share;
			// A 0 width or height means no requirement on that axis. The surface only has to be at
			// least as large as requested, never exactly that size.
			boolean isSizeOk = !(width > 0 && srf.getDrawWidth() < width || height > 0 && srf.getDrawHeight() < height);
			// Nothing changes, so the method returns null and leaves the thread's binding as it
			// is.
			if (isCompatible && isSizeOk)
				{ ctx = null; srf = null; }
			else {
				// A compatible context is kept and only the surface is replaced. Likewise, a
				// surface of sufficient size is kept while the context changes.
				if (isCompatible)
					;
				else if (fallback != null)
					ctx = fallback;
				else ctx = new TContext(share);

				if (isSizeOk)
					;
				else srf = new TSurface(width, height);
			}
		} else {
			// there is no current binding
			if (fallback != null)
				ctx = fallback;
			else ctx = new TContext(share);

			// Both dimensions must be positive. If either is 0, a 1x1 surface is used.
			if (width > 0 && height > 0)
				srf = new TSurface(width, height);
			else srf = new TSurface(1, 1);
		}

		if (ctx != null && srf != null) {
			bind(ctx, srf);
			// Returns the binding that was current before, so the caller can restore it with
			// bind(Binding). This is null when the thread had no binding, which is the same value
			// as the "nothing changed" return.
			return binding;
		}

		return null;
	}

}
