/*
 * A single int uniform declared as int and uploaded with glUniform1i; it starts at 0 and compares
 * as a boxed Integer.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

public class TUniformInt extends TUniform {
	private static final long serialVersionUID = 8590913627307425536L;

	private int value;

	public int get() { return value; }
	public void set(int value) { this.value = value; }

	@NonNull @Override public String getGLSLType() { return "int"; }
	@Override public void upload(int location) { GLES20.glUniform1i(location, value); }
	@NonNull @Override protected Object _value() { return value; }
}
