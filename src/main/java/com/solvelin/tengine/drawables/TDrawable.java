/*
 * Base for serializable objects drawn on the GL thread, with a helper that builds the matrix
 * placing the -1..1 quad on a canvas rectangle.
 */
package com.solvelin.tengine.drawables;

import android.opengl.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;

import java.io.Serializable;

/** Something a TRenderer draws each frame */
public abstract class TDrawable<P> implements Serializable {
	private static final long serialVersionUID = 7470155553932227766L;

	/** @param renderer the renderer whose view is drawn; null when drawn outside of one */
	@GLThread
	public abstract void draw(@Nullable TRenderer renderer);

	/**
	 * Matrix taking the quad -1..1 to the canvas rect x, y, w, h as the renderer's view shows it;
	 * without a renderer, to the rect itself.
	 */
	@NonNull
	protected float[] _createViewMatrix(@Nullable TRenderer renderer, float x, float y, float w, float h) {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		if (renderer != null)
			renderer.applyViewToRectTransform(x, y, w, h, m);
		else {
			// Translation comes first and scaling second, so vertices are scaled before they are
			// moved: with x 10 and w 100, -1 maps to 10 and 1 maps to 110.
			Matrix.translateM(m, 0, x + w / 2, y + h / 2, 0);
			Matrix.scaleM(m, 0, w / 2, h / 2, 1);
		}
		return m;
	}
}
