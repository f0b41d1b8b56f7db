/*
 * An attribute of two floats a vertex, declared as vec2 in the vertex shader.
 */
package com.solvelin.tengine.programs.vars.attributes;

import androidx.annotation.NonNull;

public class TAttributeVec2 extends TAttribute {
	private static final long serialVersionUID = 3551902734580931447L;

	public TAttributeVec2() {
		super(2);
	}

	@NonNull @Override public String getGLSLType() { return "vec2"; }
}
