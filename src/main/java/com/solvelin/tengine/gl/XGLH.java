/*
 * Helpers for GL error handling and common GL calls. embark and finish bracket a section so that
 * only errors raised inside it are thrown, and checkErrors drains the error queue into one
 * message.
 */
package com.solvelin.tengine.gl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLException;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.zalvotec.debug.D;

/** GL helpers */
public class XGLH {

	/** Starts a GL section: errors left over by earlier code are logged, so the section starts clean */
	@GLThread
	public static void embark(@NonNull String section) {
		checkErrors("before " + section, false);
	}

	/** Ends a GL section started with embark(): errors raised inside it are thrown */
	@GLThread
	public static void finish(@NonNull String section) {
		checkErrors(section, true);
	}

	/** Clears the bound framebuffer (within the scissor box if enabled) to the color, premultiplied */
	@GLThread
	public static void clear(@ColorInt int color) {
		float a = Color.alpha(color) / 255f;
		// The clear color is premultiplied to match the engine's blending: red 255 at alpha 128
		// clears to about (0.5, 0, 0, 0.5).
		GLES20.glClearColor(Color.red(color) / 255f * a, Color.green(color) / 255f * a, Color.blue(color) / 255f * a, a);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Reads all pending GL errors. Their names (e.g. GL_OUT_OF_MEMORY) go into the message of the
	 * android.opengl.GLException thrown when throwErrors is set; otherwise they are logged.
	 */
	@GLThread
	public static void checkErrors(@NonNull String where, boolean throwErrors) {
		int first = GLES20.GL_NO_ERROR;
		StringBuilder names = new StringBuilder();
		// a lost context can report errors forever, so the loop is bounded
		for (int i = 0, e; i < 16 && (e = GLES20.glGetError()) != GLES20.GL_NO_ERROR; i++) {
			// The first error supplies the exception's code, and every error read goes into the
			// message, e.g. "GL error GL_INVALID_ENUM GL_OUT_OF_MEMORY in glFlush".
			if (first == GLES20.GL_NO_ERROR)
				first = e;
			names.append(' ').append(_errorName(e));
		}
		// When no error is read, nothing is thrown or logged.
		if (first == GLES20.GL_NO_ERROR)
			return;
		String message = "GL error" + names + " in " + where;
		if (throwErrors)
			throw new GLException(first, message);
		// Without throwErrors, the message goes to D.w instead and execution continues.
		D.w(message);
	}

	/** Value of an integer state; the array has room for states of several values (GL_MAX_VIEWPORT_DIMS) */
	@GLThread
	public static int getInteger(int pname) {
		int[] values = new int[4];
		GLES20.glGetIntegerv(pname, values, 0);
		return values[0];
	}

	@NonNull
	private static String _errorName(int error) {
		switch (error) {
			case GLES20.GL_INVALID_ENUM: return "GL_INVALID_ENUM";
			case GLES20.GL_INVALID_VALUE: return "GL_INVALID_VALUE";
			case GLES20.GL_INVALID_OPERATION: return "GL_INVALID_OPERATION";
			case GLES20.GL_OUT_OF_MEMORY: return "GL_OUT_OF_MEMORY";
			case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION: return "GL_INVALID_FRAMEBUFFER_OPERATION";
			// Any other code is shown in hex.
			default: return "0x" + Integer.toHexString(error);
		}
	}
}
