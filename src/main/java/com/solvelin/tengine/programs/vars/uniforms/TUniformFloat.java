/*
 * A single float uniform declared as float and uploaded with glUniform1f; it starts at 0.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

public class TUniformFloat extends TUniform {
	private static final long serialVersionUID = -5183064254963917514L;

	private float value;

	public float get() { return value; }
	public void set(float value) { this.value = value; }

	@NonNull @Override public String getGLSLType() { return "float"; }
	@Override public void upload(int location) { GLES20.glUniform1f(location, value); }
	/**
	 * Boxed Float equality treats NaN as equal to itself and 0.0f and -0.0f as different, unlike
	 * ==.
	 */
	@NonNull @Override protected Object _value() { return value; }
}
