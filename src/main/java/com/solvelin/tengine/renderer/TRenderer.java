/*
 * Draws a canvas of drawables with OpenGL, either into a GLSurfaceView or into an offscreen
 * texture, and converts between view pixels and canvas units. GLSurfaceView calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame on its GL thread. The first captures the EGL
 * context and registers this renderer for its context share. The second records the view size and
 * runs queued runnables. The third draws the drawables and then the background fill while holding
 * a fair static lock. Offscreen renders replay the same three callbacks on a texture's
 * framebuffer, with the view center and zoom changed for the duration.
 */
package com.solvelin.tengine.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.patterns.ColorFilter;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocalWeak;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.context.TSurface;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XEGL;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TRenderer implements GLSurfaceView.Renderer, Serializable {
	private static final long serialVersionUID = -325783375096986021L;
	
	// Filled once by Matrix.setIdentityM in column-major order; because it is a shared public
	// array, any write to it is seen by every user.
	public static final float[] IDENTITY_MATRIX = new float[16];
	static {
		Matrix.setIdentityM(IDENTITY_MATRIX, 0);
	}
	
	// Weak map from context share to renderer; getCurrent reads the entry tied to the current
	// context and throws if there is no entry or the renderer has been collected.
	private static final TContextShareLocalWeak<TRenderer> renderers = new TContextShareLocalWeak<>();
	@NonNull
	@GLThread
	public static TRenderer getCurrent() {
		WeakReference<TRenderer> ref = renderers.getReference();
		if(ref == null)
			throw new RuntimeException("Current TContext has no associated TRenderer");
		TRenderer r = ref.get();
		if(r == null)
			throw new RuntimeException("Current TContext's associated TRenderer has become a phantom");
		return r;
	}
	
	// Ids come from a static counter starting at 1; the id also serves as hashCode and appears in
	// the GL and worker thread names.
	private final int rendererId = nextRendererId.getAndIncrement();
	private static AtomicInteger nextRendererId = new AtomicInteger(1);
	
	// View
	int canvasWidth, canvasHeight;
	
	@Nullable
	private transient TContext context;
	@Nullable
	private transient TSurface surface;
	
	transient @Nullable TContextShare contextShare;
	
	@Nullable
	private transient WorkerThread worker;
	
	@Nullable
	protected TProgram backgroundFill = null;
	protected List<TDrawable> drawables = new CopyOnWriteArrayList<>();
	protected boolean drawYFlipped = true;
	@Nullable
	private transient GLSurfaceView glSurfaceView;
	
	protected int viewWidth_v = 0, viewHeight_v = 0;
	
	// Created lazily and also used as its own monitor; destroy sets it to null, which discards
	// anything still queued.
	private transient List<Runnable> scheduledRunnables;
	// renderingFrame is true only inside onDrawFrame; requestedGC lets a GC request made during a
	// frame run after drawing finishes.
	private volatile boolean destroyed = false, renderingFrame, requestedGC;
	
	boolean blendEnabled = true, aliasingEnabled = true, clippingEnabled = true;
	
	// view (transformation) settings
	float viewCenterX = 0, viewCenterY = 0;
	float viewZoomX = 1, viewZoomY = 1;
	private transient long totalRendersCount = 0;
	
	public TRenderer(@IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight) {
		this(canvasWidth, canvasHeight, null);
	}
	
	// Starts centered on the canvas at zoom 1; for example, an 800x600 canvas gets center (400,
	// 300).
	public TRenderer(@IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight, @Nullable TContextShare contextShare) {
		this.contextShare = contextShare;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		setViewCenter(canvasWidth / 2f, canvasHeight / 2f);
	}
	
	// Used by shallowDuplicate; canvas size and view center stay 0 until _duplicateFieldsTo copies
	// them in.
	protected TRenderer() {
	}
	
	// If the calling thread has a TContext whose share maps to a renderer, the GC goes through
	// that renderer and is deferred while a frame is drawing; otherwise it runs at once.
	public static void GC() {
		TContext eglContext = TEgl.contextIfAny();
		if(eglContext != null) {
			TRenderer r = TRenderer.get(eglContext.getShare());
			if(r != null) {
				r.requestGC();
				return;
			}
		}
		Runtime.getRuntime().gc();
	}
	
	@Nullable
	public static TRenderer get(TContextShare share) {
		return renderers.get(share);
	}
	
	@Override
	@GLThread
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			// Label GL Thread
			Thread t = Thread.currentThread();
			// Only threads still carrying GLSurfaceView's default name are renamed, so offscreen
			// calls from other threads keep their names.
			if(t.getName().startsWith("GLThread "))
				t.setName("TRenderer#" + rendererId);
			
			XGLH.embark("created");
			
			// Retrieve TContext
			context = TEgl.contextIfAny();
			// Retrieve TSurface
			surface = TEgl.surfaceIfAny();
			
			// Fall back to wrapping the EGL objects that are currently bound
			if(context == null || surface == null) {
				// Wraps the currently bound EGL objects, using separate read and draw surfaces,
				// and records them as TEgl's current pair.
				EGL10 egl = XEGL.EGL;
				EGLContext c = egl.eglGetCurrentContext();
				EGLDisplay d = egl.eglGetCurrentDisplay();
				EGLSurface r = egl.eglGetCurrentSurface(EGL10.EGL_READ);
				EGLSurface w = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
				context = new TContext(d, config, c);
				surface = new TSurface(d, config, r, w);
				TEgl.updateCurrent(context, surface);
			}
			
			if(context == null) {
				TEA.sendDebugEvent("TRenderer.onSurfaceCreated() null context", "glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace());
			}
			
			contextShare = context.getShare();
			_updateWorkerContextIfRunning();
			
			// The first renderer registered for a share keeps the entry; later renderers on the
			// same share do not replace it.
			if(!renderers.contains(contextShare))
				renderers.set(contextShare, this);
			
			XGL.glDisable(GL10.GL_DEPTH_TEST);
			XGL.glDisable(GL10.GL_CULL_FACE);
			
			// Make sure we start in SrcOver mode
			context.setBlendMode(TContext.BlendMode.SRC_OVER);
			
			XGLH.finish("created");
		} catch(Throwable t) {
			_handleException(t);
		}
	}
	
	@Override
	@GLThread
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		try {
			XGLH.embark("changed");
			
			// Queued runnables run after the size is stored, so the zoom deferred by setViewUsync
			// sees the real view size.
			viewWidth_v = width;
			viewHeight_v = height;
			_runPendingRunnables();
			
			XGLH.finish("changed");
		} catch(Throwable t) {
			_handleException(t);
		}
	}
	
	@Override
	@GLThread
	public void onDrawFrame(GL10 gl) {
		// Once destroy has run, frames return before touching GL or the lock.
		if(destroyed)
			return;
		
		try {
			if(context == null) {
				TEA.sendDebugEvent("TRenderer.onDrawFrame() null context", "destroyed=" + destroyed + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace());
				return;
			}
			// renderLock is static, so frames of every renderer and all worker tasks from
			// runInWorkerAsync exclude each other; because it is reentrant, runnables queued into
			// the frame may take it again.
			renderLock.lock();
			renderingFrame = true;
			_runPendingRunnables();
			
			// Each setter returns the previous value, and the restores below leave the context's
			// viewport, blend and scissor state as they were before the frame.
			Rect oldViewport = context.setViewport(0, 0, viewWidth_v, viewHeight_v);
			TContext.BlendMode oldBlendMode = context.setBlendMode(TContext.BlendMode.SRC_OVER);
			boolean oldBlendEnabled = context.setBlendEnabled(blendEnabled);
			boolean oldScissorsEnabled = context.setScissorTestEnabled(false);
			Rect oldScissor = context.getScissor();
			
			XGLH.clear(0);
			
			// Drawables go first and the fill second; the fill uses DST_OVER, so it lands only
			// behind the pixels already drawn.
			_draw();
			_drawBackgroundFill(context);
			
			context.setScissor(oldScissor);
			context.setScissorTestEnabled(oldScissorsEnabled);
			context.setBlendEnabled(oldBlendEnabled);
			context.setBlendMode(oldBlendMode);
			context.setViewport(oldViewport);
			
			// Periodic error check
			if(totalRendersCount % 1000 == 0)
				XGLH.checkErrors("onDrawFrame() periodic check", true);
			
			// A failed rebind is logged and reported, and the frame still counts as completed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // rebind context and surface on 9.0+
				try {
					TEgl.bind(context, surface);
				} catch(Throwable t) {
					D.e("ERROR: surface=" + surface);
					D.e("ERROR: e=" + t);
					A.sendCustomException(new Error("TRenderer onDrawFrame special phones", t), false);
				}
			}
			
			// Runs the GC deferred by requestGC once drawing is over.
			if(requestedGC) {
				Runtime.getRuntime().gc();
				requestedGC = false;
			}
		} catch(Throwable t) {
			_handleException(t);
		} finally {
			// The early return for a null context also passes through here without the lock, so
			// unlocking is guarded to avoid IllegalMonitorStateException; the counter still
			// advances in that case, so the first frame and every 1000th are error-checked.
			renderingFrame = false;
			if(renderLock.isHeldByCurrentThread())
				renderLock.unlock();
			totalRendersCount++;
		}
	}
	
	// View
	
	public void runOnceReadyUsync(@NonNull Runnable runnable) {
		// Runs on the caller's thread when a context and share exist; otherwise it waits for the
		// next onSurfaceChanged or onDrawFrame on the GL thread.
		if(context != null && contextShare != null)
			runnable.run();
		else
			scheduleRunnable(runnable);
	}
	
	// Queued runnables run once, in order, and the list is then cleared.
	public void scheduleRunnable(@NonNull Runnable runnable) {
		if(scheduledRunnables == null)
			scheduledRunnables = new ArrayList<>();
		synchronized(scheduledRunnables) {
			scheduledRunnables.add(runnable);
		}
	}
	
	/**
	 * Runs the runnable in the worker thread while holding the render lock, so it does not conflict with frame rendering
	 */
	@NonNull
	public Runnable runInWorkerAsync(@NonNull Runnable gl_runnable) {
		// On the worker, the task runs through the editor's runHandled under renderLock; glFlush
		// submits the worker context's commands before the lock lets a frame read their results.
		Runnable worker_runnable = new Runnable() {
			@Override
			public void run() {
				TEApplication.getEditor().runHandled(new Runnable() {
					@Override
					public void run() {
						renderLock.lock();
						try {
							gl_runnable.run();
						} finally {
							XGL.glFlush();
							renderLock.unlock();
						}
					}
				});
			}
		};
		
		// After any failed shareable bind (a static flag), work bypasses the worker;
		// runInShareableContextUsync then cannot bind either, so the task is queued for the GL
		// thread.
		if(sharedContextBindingError)
			runInShareableContextUsync(worker_runnable);
		else
			runOnceReadyUsync(new Runnable() {
				@Override
				public void run() {
					// getWorker starts the worker on first use.
					getWorker().addTask(worker_runnable);
				}
			});
		return worker_runnable;
	}
	
	@GLThread
	public void runInShareableContextUsync(@NonNull Runnable runnable) {
		// Runs inline only off the UI thread, when the multi-context flag is off and a compatible
		// context can be bound; otherwise it is queued and the view is asked to render.
		if(TEgl.BUG_CORRUPTED_MULTI_CONTEXT_RENDER || AH.isUiThread() || !tryBindShareableContext()) {
			scheduleRunnable(runnable);
			requestRender();
			requestRender();
		} else
			runnable.run();
	}
	
	public GLSurfaceView createGLSurfaceView(Context context) {
		// With a share present, the factory creates contexts that share with it; destroyContext is
		// empty, and the context captured in onSurfaceCreated is destroyed by destroy().
		glSurfaceView = new GLSurfaceView(context, null);
		// -> create an EGLContext
		if(contextShare != null)
			glSurfaceView.setEGLContextFactory(new GLSurfaceView.EGLContextFactory() {
				@Override
				public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
					try {
						return new TContext(display, eglConfig, contextShare).getEGLContext();
					} catch(Throwable e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
				
				@Override
				public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
				}
			});
		
		// ES 2.0 with an RGBA8888 config and no depth or stencil; in RENDERMODE_WHEN_DIRTY, frames
		// happen only after requestRender.
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		glSurfaceView.setRenderer(this);
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		return glSurfaceView;
	}
	
	public void requestRender() {
		if(glSurfaceView != null)
			glSurfaceView.requestRender();
		else
			D.w("Render request made to detached renderer");
	}
	
	private void requestGC() {
		// During a frame the GC is deferred to the end of onDrawFrame; otherwise it runs now on
		// the calling thread.
		if(renderingFrame)
			requestedGC = true;
		else
			Runtime.getRuntime().gc();
	}
	
	// drawable
	
	public void addDrawables(@NonNull TDrawable... drawables) {
		// Null entries are skipped; the copy-on-write list lets frames iterate a snapshot while
		// other threads add or remove.
		for(TDrawable d : drawables)
			if(d != null)
				this.drawables.add(d);
	}
	
	public void removeDrawables(@NonNull TDrawable... ds) {
		for(TDrawable d : ds)
			if(d != null)
				this.drawables.remove(d);
	}
	
	public void removeDrawables(@NonNull Collection<? extends TDrawable> ds) {
		this.drawables.removeAll(ds);
	}
	
	// Returns the live list, not a copy.
	public List<TDrawable> getDrawables() {
		return drawables;
	}
	
	public void setViewUsync(final ScaleMode mode) {
		// Centering needs only the canvas size, but the zoom needs the view size; before
		// onSurfaceChanged it is zero, so the zoom is queued.
		_centerView();
		
		if(viewWidth_v > 0 && viewHeight_v > 0)
			setViewZoom(_getModeScaleXY(mode));
		else
			scheduleRunnable(new Runnable() {
				public void run() {
					setViewZoom(_getModeScaleXY(mode));
				}
			});
	}
	
	public boolean hasViewMove(@NonNull final ScaleMode mode) {
		// True when zoom and center already match the mode's zoom and the canvas center, within
		// MH.almostEqual tolerance.
		PointF scale = _getModeScaleXY(mode);
		return MH.almostEqual(viewZoomX, scale.x) &&
		       MH.almostEqual(viewZoomY, scale.y) &&
		       MH.almostEqual(viewCenterX, getCanvasWidth() / 2f) &&
		       MH.almostEqual(viewCenterY, getCanvasHeight() / 2f);
	}
	
	// Converts a view-pixel drag into canvas units; for example, at zoom 2 a 100 px drag moves the
	// center by 50 canvas units.
	public void pan(float dibx, float diby) {
		_pan(
				dibx / viewZoomX,
				diby / viewZoomY
		);
	}
	
	public void pinch(float p, float dibx, float diby) {
		// X zoom is clamped to [0.01, 100] and Y is scaled by the same effective ratio to keep the
		// aspect. For example, X at 80 with p = 2 clamps to 100, so Y is multiplied by 1.25. The
		// pan then uses the new zoom.
		float m = .01f;
		float M = 100f;
		float oldZoomX = viewZoomX;
		viewZoomX = MH.clamp(p * oldZoomX, m, M);
		viewZoomY *= viewZoomX / oldZoomX;
		_pan(
				dibx / viewZoomX,
				diby / viewZoomY
		);
	}
	
	public int getVisualHash() {
		// Covers canvas size, the fill and the flags; it leaves out view center, zoom and
		// drawables.
		return OH.hash(new int[]{
				getCanvasWidth(),
				getCanvasHeight(),
				backgroundFill != null ? backgroundFill.hashCode() : 0,
				OH.hash(drawYFlipped),
				OH.hash(blendEnabled),
				OH.hash(aliasingEnabled),
				OH.hash(clippingEnabled)
		});
	}
	
	public void applyViewToRectTransform(@NonNull RectF rect, @NonNull float[] outMatrix) {
		applyViewToRectTransform(
				rect.left, rect.top, rect.width(), rect.height(),
				outMatrix
		);
	}
	
	// Post-multiplies outMatrix (Y flip first, if set); translation is the rect center's offset
	// from the view center times 2·zoom/viewSize. For example, view width 1000, zoom 1, center
	// 500, x 0, w 1000 gives translation 0 and scale 1.
	public void applyViewToRectTransform(float x, float y, float w, float h, @NonNull float[] outMatrix) {
		if(drawYFlipped)
			Matrix.scaleM(outMatrix, 0, 1, -1, 1);
		
		float scaleX = viewZoomX / viewWidth_v;
		float scaleY = viewZoomY / viewHeight_v;
		Matrix.translateM(outMatrix, 0, (x - viewCenterX + (x - viewCenterX) + w) * scaleX, (y - viewCenterY + (y - viewCenterY) + h) * scaleY, 0);
		Matrix.scaleM(outMatrix, 0, w * scaleX, h * scaleY, 1);
	}
	
	// Drops references only; nothing is destroyed.
	public void clearEGLObjects() {
		contextShare = null;
		context = null;
		surface = null;
	}
	
	// The context is destroyed only while a view is attached. After this, getDrawables() returns
	// null, frames return early and the worker stops.
	public void destroy() {
		destroyed = true;
		if(glSurfaceView != null) {
			glSurfaceView.onPause();
			glSurfaceView = null;
			if(context != null) {
				context.destroy();
				context = null;
			}
			contextShare = null;
		}
		
		// Queued runnables are discarded without running.
		scheduledRunnables = null;
		drawables = null;
		backgroundFill = null;
		if(worker != null)
			worker.shutdown();
	}
	
	@Nullable public TContext getContext() {
		return context;
	}
	
	@Nullable public TContextShare getContextShare() {
		// Prefers the live context's share and falls back to the field set by the constructor or
		// by duplication.
		return context != null ? context.getShare() : contextShare;
	}
	
	@NonNull
	public WorkerThread getWorker() {
		// Created and started once; the bind to this renderer's share is queued until a context
		// exists, then posted to the worker.
		if(worker == null) {
			worker = new WorkerThread("TRenderer#" + rendererId + ".worker");
			worker.start();
			
			runOnceReadyUsync(new Runnable() {
				public void run() {
					_updateWorkerContextIfRunning();
				}
			});
		}
		return worker;
	}
	
	// set
	
	public void setBackgroundColor(@ColorInt int backgroundColor) {
		// The color becomes a ColorFilter program that _drawBackgroundFill draws behind the
		// drawables.
		setBackgroundFill(new ColorFilter(backgroundColor));
	}
	
	public void setBackgroundFill(@Nullable TProgram backgroundFill) {
		this.backgroundFill = backgroundFill;
	}
	
	public boolean getDrawYFlipped() {
		return this.drawYFlipped;
	}
	
	public void setDrawYFlipped(boolean drawYFlipped) {
		this.drawYFlipped = drawYFlipped;
	}
	
	public void setBlendEnabled(boolean value) {
		this.blendEnabled = value;
	}
	
	public boolean getAliasingEnabled() {
		return this.aliasingEnabled;
	}
	
	public void setAliasingEnabled(boolean value) {
		this.aliasingEnabled = value;
	}
	
	public boolean getClippingEnabled() {
		return this.clippingEnabled;
	}
	
	public void setClippingEnabled(boolean value) {
		this.clippingEnabled = value;
	}
	
	// get
	
	public int getCanvasWidth() {
		return canvasWidth;
	}
	
	public int getCanvasHeight() {
		return canvasHeight;
	}
	
	public Rect getCanvasRect() {
		return new Rect(0, 0, getCanvasWidth(), getCanvasHeight());
	}
	
	// The view center and zoom are not adjusted to the new size.
	public void setCanvasSize(int w, int h) {
		this.canvasWidth = w;
		this.canvasHeight = h;
	}
	
	/**
	 * View center coordinates in canvas units
	 */
	public float getViewCenterX() {
		return viewCenterX;
	}
	
	/**
	 * View center coordinates in canvas units
	 */
	public float getViewCenterY() {
		return viewCenterY;
	}
	
	/**
	 * Set view center
	 *
	 * @param x In canvas units
	 * @param y In canvas units
	 */
	public void setViewCenter(float x, float y) {
		this.viewCenterX = x;
		this.viewCenterY = y;
	}
	
	/**
	 * View width in view units
	 */
	public int getViewWidth_v() {
		return viewWidth_v;
	}
	
	/**
	 * View height in view units
	 */
	public int getViewHeight_v() {
		return viewHeight_v;
	}
	
	// With the size at zero, setViewUsync queues its zoom until the next onSurfaceChanged.
	public void unsetViewSize() {
		this.viewWidth_v = 0;
		this.viewHeight_v = 0;
	}
	
	/**
	 * View zoom X - how much is the length zoomed (eg. 2 means that 10 canvas units will be equal to 20 screen units)
	 */
	public float getViewZoomX() {
		return viewZoomX;
	}
	
	/**
	 * View zoom Y
	 */
	public float getViewZoomY() {
		return viewZoomY;
	}
	
	/**
	 * Set view zoom (factor of length dimensions)
	 */
	public void setViewZoom(@NonNull PointF zoom) {
		setViewZoom(zoom.x, zoom.y);
	}
	
	/**
	 * Set view zoom (factor of length dimensions)
	 */
	public void setViewZoom(float zoom) {
		setViewZoom(zoom, zoom);
	}
	
	/**
	 * Set view zoom (factor of length dimensions)
	 */
	public void setViewZoom(float zx, float zy) {
		this.viewZoomX = zx;
		this.viewZoomY = zy;
	}
	
	// View canvas
	
	/**
	 * Canvas portion seen by user
	 */
	@NonNull
	public Rect getViewRect() {
		// Maps the view corners (0,0) and (viewWidth_v, viewHeight_v) into canvas coordinates and
		// rounds each one.
		int left = Math.round(getCanvasX(0));
		int top = Math.round(getCanvasY(0));
		int right = Math.round(getCanvasX(viewWidth_v));
		int bottom = Math.round(getCanvasY(viewHeight_v));
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * View X -> canvas X
	 */
	public float getCanvasX(float x_v) {
		// Inverse of getViewX_vv; for example, view width 1000, center 400 and zoom 2 map x_v 0 to
		// 400 + (0 − 500) / 2 = 150.
		return viewCenterX + (x_v - viewWidth_v * .5f) / viewZoomX;
	}
	
	/**
	 * View Y -> canvas Y
	 */
	public float getCanvasY(float y_v) {
		return viewCenterY + (y_v - viewHeight_v * .5f) / viewZoomY;
	}
	
	/**
	 * View length -> canvas length
	 */
	public float getCanvasSizeX(float sizeX_v) {
		return sizeX_v / viewZoomX;
	}
	
	/**
	 * View length -> canvas length
	 */
	public float getCanvasSizeY(float sizeY_v) {
		return sizeY_v / viewZoomY;
	}
	
	/**
	 * Toggle the layer visibility
	 */
	public void toggleLayerVisibility(Layer layer) {
		// The flip is followed by a redraw request, because frames happen only on request.
		layer.setVisible(!layer.getVisible());
		requestRender();
	}
	
	/**
	 * Canvas X -> view X
	 */
	public float getViewX_vv(float x) {
		// For example, center 400, zoom 2 and view width 1000 map canvas x 150 to (150 − 400) × 2
		// + 500 = 0.
		return (x - viewCenterX) * viewZoomX + viewWidth_v * .5f;
	}
	
	/**
	 * Canvas Y -> view Y
	 */
	public float getViewY_vv(float y) {
		return (y - viewCenterY) * viewZoomY + viewHeight_v * .5f;
	}
	
	/**
	 * Canvas size X -> view size
	 */
	public float getViewSizeX_v(float sizeX) {
		return sizeX * viewZoomX;
	}
	
	/**
	 * Canvas size Y -> view size
	 */
	public float getViewSizeY_v(float sizeY) {
		return sizeY * viewZoomY;
	}
	
	@GLThread
	protected void _draw() {
		_drawDrawableList(drawables);
	}
	
	@GLThread
	protected void _drawDrawableList(List<? extends TDrawable> list) {
		// Drawables are drawn in list order, so later ones are painted over earlier ones; each
		// receives this renderer to read the view transform.
		for(TDrawable d : list)
			_drawDrawable(d);
	}
	
	@GLThread
	private void _drawDrawable(TDrawable d) {
		d.draw(this);
	}
	
	/**
	 * Renders the whole canvas at canvas size
	 *
	 * @param flip flip vertically (needed for drawing on canvas)
	 */
	@GLThread
	@NonNull
	public Bitmap renderCanvasAsBitmap(boolean flip) {
		return renderCanvasAsBitmap(getCanvasWidth(), getCanvasHeight(), flip);
	}
	
	/**
	 * Renders this renderer to a Bitmap, by rendering locally (to a transient texture)
	 *
	 * @param flip flip vertically (needed for drawing on canvas)
	 */
	@GLThread
	@NonNull
	public Bitmap renderCanvasAsBitmap(int width, int height, boolean flip) {
		// the full drawable render portion (viewport)
		float oldViewCenterX = viewCenterX;
		// The view is saved, centered and zoomed so the canvas fills the target; an 800x600 canvas
		// into 400x300 gives zoom 0.5. The finally block restores it even if rendering throws.
		float oldViewCenterY = viewCenterY;
		float oldViewZoomX = viewZoomX;
		float oldViewZoomY = viewZoomY;
		try {
			_centerView();
			setViewZoom(width / (float) getCanvasWidth(), height / (float) getCanvasHeight());
			return renderViewAsBitmap(width, height, flip);
		} finally {
			// restore original view portion
			viewCenterX = oldViewCenterX;
			viewCenterY = oldViewCenterY;
			viewZoomX = oldViewZoomX;
			viewZoomY = oldViewZoomY;
		}
	}
	
	/**
	 * Renders the current view to a Bitmap, by rendering locally (to a transient texture)
	 *
	 * @param flip flip vertically (needed for drawing on canvas)
	 */
	@GLThread
	@NonNull
	public Bitmap renderViewAsBitmap(int width, int height, boolean flip) {
		TTexture t = null;
		// The temporary texture is deleted in finally, whether or not reading the pixels succeeds.
		try {
			t = renderViewAsTexture(width, height);
			return t.readPixels(!flip);
		} finally {
			if(t != null)
				t.deleteLocalIfAny();
		}
	}
	
	/**
	 * Renders this renderer to a newly created TTexture<br>
	 * -> must call texture.deleteLocalIfAny() when it's no longer needed.<br>
	 */
	@GLThread
	public TTexture renderViewAsTexture(int width, int height) {
		// The caller owns the returned texture.
		TTexture t = new TTexture(width, height, false);
		renderViewToTexture(t, null);
		return t;
	}
	
	/**
	 * Renders this renderer to a TTexture, optionally limited to the given region
	 */
	@GLThread
	public void renderViewToTexture(@NonNull final TTexture texture, @Nullable final Rect textureRect) {
		// drawCalls runs the callback with the texture as the target; the render size is the
		// region's size, or the whole texture when no region is given.
		XGLH.embark("renderViewToTexture");
		try {
			TEgl.bindCompatible(getContextShare());
			texture.drawCalls(textureRect, null, new Runnable() {
				@Override
				public void run() {
					int dstw = textureRect != null ? textureRect.width() : texture.getWidth();
					int dsth = textureRect != null ? textureRect.height() : texture.getHeight();
					_setupAndRenderToCurrentFramebuffer(dstw, dsth);
				}
			});
		} finally {
			XGLH.finish("renderViewToTexture");
		}
	}
	
	/**
	 * @return a shallow copy of the renderer - the drawables list is shared only if copyDrawables is set
	 */
	@NonNull
	public TRenderer shallowDuplicate(boolean copyDrawables) {
		// The duplicate shares the context share and settings but has no context, surface, worker
		// or view; without copyDrawables it starts with an empty list of its own.
		TRenderer r = new TRenderer();
		return _duplicateFieldsTo(r, copyDrawables);
	}
	
	protected <T extends TRenderer> T _duplicateFieldsTo(T r, boolean copyDrawables) {
		r.canvasWidth = canvasWidth;
		r.canvasHeight = canvasHeight;
		r.backgroundFill = backgroundFill;
		if(copyDrawables)
			r.drawables = drawables;
		r.drawYFlipped = drawYFlipped;
		r.blendEnabled = blendEnabled;
		r.aliasingEnabled = aliasingEnabled;
		r.clippingEnabled = clippingEnabled;
		
		r.viewCenterX = viewCenterX;
		r.viewCenterY = viewCenterY;
		r.viewZoomX = viewZoomX;
		r.viewZoomY = viewZoomY;
		r.contextShare = contextShare;
		
		return r;
	}
	
	@Override
	public String toString() {
		return OH.format(this, "");
	}
	
	@Override
	public int hashCode() {
		// The id is stable and unique per instance; equals is not overridden, so identity equality
		// stays consistent with it.
		return rendererId;
	}
	
	// Helpers
	
	// set once binding to a shareable context has failed
	private static boolean sharedContextBindingError;
	private static final ReentrantLock renderLock = new ReentrantLock(true);
	
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	private boolean tryBindShareableContext() {
		// The failure flag is static, so after one failure no renderer tries to bind again.
		if(sharedContextBindingError) return false;
		try {
			TContextShare cs = getContextShare();
			if(cs == null) return false; // no context yet: a new share would not reach this renderer's textures
			TEgl.bindCompatible(cs);
		} catch(Throwable ta) {
			sharedContextBindingError = true;
			TEA.sendDebugEvent("TRenderer.tryBindShareableContext() error", "e=" + TEA.errorInfo(ta));
			return false;
		}
		return true;
	}
	
	private void _updateWorkerContextIfRunning() {
		// A local copy is read once, so the null check and the call use the same worker.
		final WorkerThread w = this.worker;
		if(w != null)
			w.addTask(new Runnable() {
				public void run() {
					tryBindShareableContext();
				}
			});
	}
	
	@GLThread
	private void _setupAndRenderToCurrentFramebuffer(int width, int height) {
		// Replays the view lifecycle on the bound framebuffer: register the context, set the view
		// size to the target, run the queue, then draw. viewWidth_v and viewHeight_v keep the
		// target size afterwards.
		TEgl.bindCompatible(getContextShare());
		TContext c = TEgl.context();
		GL10 g10 = c.getGL();
		onSurfaceCreated(g10, c.getEGLConfig());
		onSurfaceChanged(g10, width, height);
		onDrawFrame(g10);
	}
	
	private void _drawBackgroundFill(TContext context) {
		// Locking on the fill program serializes renderers that share it; DST_OVER places it under
		// what is already drawn.
		if(backgroundFill != null)
			synchronized(backgroundFill) {
				context.setBlendMode(TContext.BlendMode.DST_OVER);
				backgroundFill.draw();
			}
	}
	
	// center the view on the canvas
	private void _centerView() {
		setViewCenter(getCanvasWidth() / 2f, getCanvasHeight() / 2f);
	}
	
	@NonNull
	private PointF _getModeScaleXY(@NonNull ScaleMode mode) {
		return mode.getRatioXY(getCanvasWidth(), getCanvasHeight(), viewWidth_v, viewHeight_v);
	}
	
	protected void _pan(float dcx, float dcy) {
		// Subtracting means a rightward drag moves the center left; the clamp keeps the center
		// within [0, canvas size].
		viewCenterX = MH.clamp(viewCenterX - dcx, 0, getCanvasWidth());
		viewCenterY = MH.clamp(viewCenterY - dcy, 0, getCanvasHeight());
	}
	
	private void _handleException(@NonNull Throwable t) {
		// With a view attached, the editor reports the exception if one exists; otherwise the
		// exception is rethrown wrapped, with extra detail when no editor was found.
		if(glSurfaceView != null) {
			TEEditorActivity editor = TEApplication.getEditorIfAny();
			if(editor != null)
				editor.handleException(t, false);
			else if(t instanceof TEApplication.NoActiveEditorFoundException)
				throw new RuntimeException("Editor not found, destroyed=" + destroyed + ", glSurfaceView=" + glSurfaceView + ", trace=" + D.getTrace(), t);
			else
				throw new RuntimeException(t);
		} else
			throw new RuntimeException(t);
	}
	
	private void _runPendingRunnables() {
		// The null check is repeated inside the lock because destroy may clear the field. If one
		// runnable throws, the error is wrapped with that runnable, and the finally block clears
		// the rest without running them.
		if(scheduledRunnables != null) {
			
			// skip while the viewport is only a 1x1 placeholder
			if(viewWidth_v == 1 && viewHeight_v == 1)
				return;
			
			XGLH.embark("pending-runnables");
			synchronized(scheduledRunnables) {
				if(scheduledRunnables != null) {
					try {
						for(Runnable r : scheduledRunnables) {
							try {
								r.run();
							} catch(Throwable e) {
								throw new RuntimeException("Scheduled runnable error, runnable=" + r, e);
							}
						}
					} finally {
						scheduledRunnables.clear();
					}
				}
			}
			XGLH.finish("pending-runnables");
			
		}
	}
	
}
