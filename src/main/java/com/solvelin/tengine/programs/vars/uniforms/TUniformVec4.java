/*
 * A four-float uniform declared as vec4, backed by a TVec4 that the uniform owns. set fills it
 * from a packed color int, and upload sends its x, y, z and w fields with glUniform4f.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.GLES20;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.solvelin.tengine.data.TVec4;

public class TUniformVec4 extends TUniform {
	private static final long serialVersionUID = -8178776913651005312L;

	/**
	 * Final and handed out by get(), so callers change it in place instead of replacing it.
	 */
	@NonNull private final TVec4 value = new TVec4();

	/** The held vector itself; changing it changes the uniform */
	@NonNull public TVec4 get() { return value; }
	public void set(@ColorInt int color) { value.set(color); }

	@NonNull @Override public String getGLSLType() { return "vec4"; }
	@Override public void upload(int location) { GLES20.glUniform4f(location, value.x, value.y, value.z, value.w); }
	@NonNull @Override protected Object _value() { return value; }
}
