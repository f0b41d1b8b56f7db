/*
 * Wraps an EGL read surface and draw surface together with their cached sizes, which TEgl reads
 * when binding and sizing viewports. Instances either wrap existing surfaces, with sizes queried
 * from EGL, or create one pbuffer that serves as both read and draw surface. Pbuffer sizes are
 * checked against TEgl.getMaxImageSize, which may itself bind a context to read GPU capabilities.
 * NO_SURFACE holds EGL_NO_SURFACE handles, a null config and zero sizes.
 */
package com.solvelin.tengine.context;

import android.graphics.Point;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.XEGL;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TSurface {
	/** Empty surface object */
	public static final TSurface NO_SURFACE = new TSurface();

	@NonNull protected final EGLDisplay display;
	@Nullable protected final EGLConfig config; // null for NO_SURFACE
	@NonNull private EGLSurface readSurface, drawSurface;
	private int readWidth, readHeight;
	private int drawWidth, drawHeight;

	/** simple eglSurface copy to make it easy to modify read/draw surfaces later without corruption
	 * @param copy original surface */
	public TSurface(@NonNull TSurface copy) {
		// The copy shares the same EGL handles, so destroying either instance destroys the
		// surfaces of both; sizes are queried again rather than copied.
		this(copy.display, copy.config, copy.readSurface, copy.drawSurface);
	}

	/** wrapping method to make it easy to modify read/draw surfaces later with no problems */
	public TSurface(@NonNull EGLDisplay display, @NonNull EGLConfig config, @NonNull EGLSurface read, @NonNull EGLSurface draw) {
        // Rejecting EGL_NO_SURFACE here leaves the private constructor as the only way to build an
        // empty instance.
        if (XEGL.EGL.EGL_NO_SURFACE == read || XEGL.EGL.EGL_NO_SURFACE == draw)
			throw new IllegalArgumentException("TSurface requires both read and draw surfaces");
        this.display = display;
		this.config = config;
		this.readSurface = read;
		this.drawSurface = draw;
		// Must follow the display assignment, because _getInt queries through this.display.
		readWidth = _getInt(readSurface, EGL10.EGL_WIDTH);
		readHeight = _getInt(readSurface, EGL10.EGL_HEIGHT);
		drawWidth = _getInt(drawSurface, EGL10.EGL_WIDTH);
		drawHeight = _getInt(drawSurface, EGL10.EGL_HEIGHT);
	}

	public TSurface(@IntRange(from = 1) int width, @IntRange(from = 1) int height) {
		this(XEGL.getDefaultDisplay(), TEgl.chooseConfig(XEGL.getDefaultDisplay()), width, height);
	}

	public TSurface(@NonNull EGLDisplay display, @NonNull EGLConfig config, @IntRange(from = 1) int width, @IntRange(from = 1) int height) {
		// A 1x1 request skips the limit check, so the 1x1 surface TEgl._bindCompatible creates
		// while reading capabilities never calls back into getMaxImageSize; with a 4096x4096
		// limit, 4096x100 passes and 5000x10 throws.
		if (width != 1 || height != 1) {
			Point max = TEgl.getMaxImageSize();
			if (width > max.x || height > max.y)
				throw new SurfaceSizeTooLargeException(width, height);
		}
		this.display = display;
		this.config = config;
        this.readWidth = this.drawWidth = width;
        this.readHeight = this.drawHeight = height;
		drawSurface = XEGL.eglCreatePbufferSurface(display, config, new int[]{
                    EGL10.EGL_WIDTH, width,
                    EGL10.EGL_HEIGHT, height,
                    EGL10.EGL_NONE});
        // Read and draw share one handle; destroy and toString rely on this identity.
        this.readSurface = drawSurface;
	}

	private TSurface() {
		display = XEGL.EGL.EGL_NO_DISPLAY;
		config = null;
		readSurface = drawSurface = XEGL.EGL.EGL_NO_SURFACE;
	}

	@NonNull
	public EGLSurface getRead() { return readSurface; }
    @NonNull
    public EGLSurface getDraw() { return drawSurface; }
	public int getReadWidth() { return readWidth; }
    public int getReadHeight() { return readHeight; }
	public int getDrawWidth() { return drawWidth; }
	public int getDrawHeight() { return drawHeight; }

	/** Given display must be the one which created this surface */
	public void destroy(@NonNull EGLDisplay display) {
		// Skips the read surface when it is the draw surface, so a pbuffer is destroyed only once.
		if (readSurface != XEGL.EGL.EGL_NO_SURFACE && readSurface != drawSurface)
			XEGL.eglDestroySurface(display, readSurface);
		if (drawSurface != XEGL.EGL.EGL_NO_SURFACE)
			XEGL.eglDestroySurface(display, drawSurface);
	}

	private int _getInt(@NonNull EGLSurface surface, int id) {
		int[] tmp = new int[1];
		// If the query fails, tmp keeps its initial 0, so the reported size is 0.
		XEGL.EGL.eglQuerySurface(display, surface, id, tmp);
		return tmp[0];
	}

	@Override public String toString() {
		String rdS = OH.identity(readSurface), dS = OH.identity(drawSurface);
		return OH.format(this, "%s, %s", (readSurface == drawSurface ? "rd=" + rdS : "r=" + rdS + ", d=" + dS),
				(readWidth == drawWidth && readHeight == drawHeight ? "rdSize=" + readWidth + "x" + readHeight : "rSize=" + readWidth + "x" + readHeight + ", dSize=" + drawWidth + "x" + drawHeight));
	}

	/**
	 * Carries the requested size that exceeded the limit.
	 */
	public static class SurfaceSizeTooLargeException extends XGLException {
		private static final long serialVersionUID = -6390241269188856858L;
		SurfaceSizeTooLargeException(int width, int height) {
			this.width = width;
			this.height = height;
		}
		public final int width, height;
	}

}
