/*
 * Callback that passes a rotation angle in degrees to implementers.
 */
package com.zalvotec.BitmapEditor;

public interface RotateListener {
	public void onRotate(float degrees);
}
