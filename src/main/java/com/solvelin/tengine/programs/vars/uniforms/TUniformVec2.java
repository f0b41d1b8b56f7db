/*
 * A two-float uniform declared as vec2 and uploaded with glUniform2f. Its components start at 0
 * and can be set together or one at a time.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class TUniformVec2 extends TUniform {
	private static final long serialVersionUID = 1719208744851790473L;

	private float x, y;

	public float getX() { return x; }
	public float getY() { return y; }
	public void setX(float x) { this.x = x; }
	public void setY(float y) { this.y = y; }

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@NonNull @Override public String getGLSLType() { return "vec2"; }
	@Override public void upload(int location) { GLES20.glUniform2f(location, x, y); }
	/**
	 * Boxed list, so equality follows Float.equals per component: NaN matches NaN, and 0.0f
	 * differs from -0.0f.
	 */
	@NonNull @Override protected Object _value() { return Arrays.asList(x, y); }
}
