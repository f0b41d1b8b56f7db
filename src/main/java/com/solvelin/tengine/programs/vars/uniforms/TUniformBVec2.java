/*
 * A uniform pair of booleans declared as bvec2. Booleans go to GL as integers, so upload sends 1
 * or 0 for each; both start false.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class TUniformBVec2 extends TUniform {
	private static final long serialVersionUID = 6075722437286302551L;

	private boolean x, y;

	public void set(boolean x, boolean y) {
		this.x = x;
		this.y = y;
	}

	@NonNull @Override public String getGLSLType() { return "bvec2"; }
	@Override public void upload(int location) { GLES20.glUniform2i(location, x ? 1 : 0, y ? 1 : 0); }
	/**
	 * A list of the boxed pair gives element-wise equality and hashing.
	 */
	@NonNull @Override protected Object _value() { return Arrays.asList(x, y); }
}
