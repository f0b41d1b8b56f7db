/*
 * GLES20 wrappers that check for GL errors after each call and throw them, naming the function in
 * the message.
 */
package com.solvelin.tengine.gl;

import android.opengl.GLES20;

/** GLES20 calls followed by an error check, which throws android.opengl.GLException */
public class XGL {

	@GLThread
	public static void glDisable(int cap) {
		GLES20.glDisable(cap);
		XGLH.checkErrors("glDisable", true);
	}

	@GLThread
	public static void glFlush() {
		GLES20.glFlush();
		XGLH.checkErrors("glFlush", true);
	}
}
