// Stand-in for the native GL10 binding com.google.android.gles_jni.GLImpl on the Robolectric host, which has no
// GPU: only created for the EGL10 NO_CONTEXT constants, never called. See EGLImpl, whose contexts hand out a
// GL10 that does nothing.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Implements only GL, not GL10 or GL11 like the native class.
 */
public class GLImpl implements GL {
}
