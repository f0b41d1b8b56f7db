// Stand-in for the GL10 binding that GLSurfaceView's EglHelper gets from EGLContext.getGL(), which Robolectric
// cannot reach (its sandbox has its own copy of the GL interface): renderers get null as their GL10, as there
// is no GPU; they draw through GLES20 (StandInGLES20).
package com.solvelin.tengine.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.opengles.GL;

/**
 * Robolectric sends every EglHelper.createGL call here, so each renderer callback of a
 * GLSurfaceView always receives null as its GL10 and must never call through it.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class StandInEglHelper {
	@Implementation
	protected GL createGL() {
		return null;
	}
}
