/*
 * Renders into a texture by attaching it to a temporary framebuffer object and running the
 * caller's draw calls. It then undoes every change in reverse order: the GL state, the framebuffer
 * binding, and the optionally bound context.
 */
package com.solvelin.tengine;

import android.graphics.Rect;
import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.textures.TTexture;

/** Framebuffer objects, to draw into textures */
public class TFramebuffer {

	/**
	 * Runs drawCalls with the texture's mipmap level as the color buffer, then restores the previous
	 * framebuffer and GL state.
	 * @param viewport in texture pixels; null for the whole texture
	 * @param scissor scissor box, which is enabled only when given
	 * @param blendMode blend mode during the calls; null keeps the current one
	 * @param bindCompatible first bind a context of the texture's share (restored afterwards)
	 */
	@GLThread
	public static void quickDrawTo(@NonNull TTexture target, int level, @Nullable Rect viewport, @Nullable Rect scissor,
			@Nullable TContext.BlendMode blendMode, boolean bindCompatible, @NonNull Runnable drawCalls) {
		TEgl.Binding previous = bindCompatible ? TEgl.bindCompatible(target.getShare()) : null;
		try {
			TContext c = TEgl.context();
			int[] oldFramebuffer = new int[1], framebuffer = new int[1];
			// The current binding is saved so that drawing into a texture can happen in the middle
			// of drawing into another framebuffer and return to it.
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);
			int texture = target.getGLName();
			GLES20.glGenFramebuffers(1, framebuffer, 0);
			try {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, level);
				int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				// An incomplete framebuffer throws here; the finally below still rebinds the old
				// framebuffer and deletes the new one.
				if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
					throw new XGLException("Framebuffer incomplete (0x" + Integer.toHexString(status) + ") on " + target);

				// The default viewport is the mip level's size, halved per level and at least 1: a
				// texture 1000 pixels wide is 125 wide at level 3 and 1 wide at level 10.
				Rect oldViewport = c.setViewport(viewport != null ? viewport : new Rect(0, 0, Math.max(1, target.getWidth() >> level), Math.max(1, target.getHeight() >> level)));
				Rect oldScissor = scissor != null ? c.setScissor(scissor) : null;
				// The scissor test is always set, and it is off when no scissor is given, so a
				// test the caller left enabled cannot clip the draw.
				boolean oldScissorEnabled = c.setScissorTestEnabled(scissor != null);
				TContext.BlendMode oldBlendMode = blendMode != null ? c.setBlendMode(blendMode) : null;
				try {
					drawCalls.run();
				} finally {
					// Runs even when drawCalls throws, so the texture is marked modified whenever
					// drawing may have touched it.
					target.onModified();
					if (oldBlendMode != null)
						c.setBlendMode(oldBlendMode);
					c.setScissorTestEnabled(oldScissorEnabled);
					if (oldScissor != null)
						c.setScissor(oldScissor);
					c.setViewport(oldViewport);
				}
			} finally {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer[0]);
				GLES20.glDeleteFramebuffers(1, framebuffer, 0);
			}
		} finally {
			if (previous != null)
				TEgl.bind(previous);
		}
	}
}
