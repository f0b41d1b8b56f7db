/*
 * A single boolean uniform declared as bool, uploaded through glUniform1i as 1 for true and 0 for
 * false; it starts false.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

public class TUniformBool extends TUniform {
	private static final long serialVersionUID = -1447381096170335042L;

	private boolean value;

	public boolean get() { return value; }
	public void set(boolean value) { this.value = value; }

	@NonNull @Override public String getGLSLType() { return "bool"; }
	@Override public void upload(int location) { GLES20.glUniform1i(location, value ? 1 : 0); }
	@NonNull @Override protected Object _value() { return value; }
}
